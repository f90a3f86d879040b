/*
 * Shows the end-of-game results screen. It reads the outcome from the fragment arguments, submits
 * the score for the current game type through ScoresPresenter, shows the right and wrong counts
 * and the chosen answers, and plays a song when a list row asks for one. onViewCreated runs
 * getDataFromIntent before setupData, so gameColor is set before the adapter is built, and it runs
 * setupPlayer last. Playback is tracked by playerState and stopCallbacks: the single runnable
 * reposts itself every second to push progress to the adapter until onStopHandlerCallbacks stops
 * it. onPause and onResume use AUTO_PAUSE so that only playback this fragment paused by itself is
 * resumed.
 */
package com.dalvivik.gaanapehchana.fragments

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.devbrackets.android.exomedia.AudioPlayer
import com.dalvivik.gaanapehchana.ConstantsFlavor
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.SelectedOptionAdapter
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.helper.SpaceItemDecoration
import com.dalvivik.gaanapehchana.interfaces.PlayerListener
import com.dalvivik.gaanapehchana.interfaces.ScoreView
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.SongsProgress
import com.dalvivik.gaanapehchana.models.response.ScoreResponse
import com.dalvivik.gaanapehchana.presenter.ScoresPresenter
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.EXTERNAL_STORAGE_PC
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.PermissionUtils
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.shareScore
import com.dalvivik.gaanapehchana.view.LeaderboardActivity

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_game_win.*

class GameWinFragment : BaseFragment(), PlayerListener, ScoreView {

    private var score : Int = 0
    private lateinit var optionList: List<RightOptionDetails>
    // Tallied together with incorrect in setupData, one increment per entry of optionList.
    private var correct : Int = 0
    private var incorrect : Int = 0
    // Read only for the TMK branch, where it picks the win or lose label.
    private var isWin : Boolean = false
    private lateinit var player: AudioPlayer
    // Checked at the top of updateProgressBar so that a runnable already taken off the queue still
    // stops, not just the pending ones.
    private var stopCallbacks = false
    private var gameId = ""
    private val handler = Handler()
    private var playerState = PlayerState.INIT
    // -1 means the caller supplied no previous score, and only then is a TMK score submitted.
    private var previousScore: Int = 0
    private lateinit var adapter: SelectedOptionAdapter
    // The default falls into the else (TMK) branch of getDataFromIntent.
    private var currentGame: GameType = GameType.TMK
    private val disposable = CompositeDisposable()
    private val scorePresenter = ScoresPresenter(this)
    // Stays BLACK until getDataFromIntent picks the colour for the game, which is then handed to
    // the adapter.
    private var gameColor = Color.BLACK
    // single instance so removeCallbacks can cancel what was posted
    private val runnable = Runnable { updateProgressBar() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentGame = it.getSerializable("game") as GameType
            score = it.getInt("score", 0)
            gameId = it.getString("gameId","")
            optionList = it.getParcelableArrayList("selected_option_list")
            isWin = it.getBoolean("is_win", false)
            // The default of -1 matches the default newInstance uses, so "no previous score" reads
            // the same on both paths.
            previousScore = it.getInt("previousScore", -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.activity_game_win, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getDataFromIntent()
        setupData()
        setListener()
        setupPlayer()
    }

    override fun onResume() {
        super.onResume()
        // PAUSE, set when the user pauses, is not resumed here, so a song the user paused stays
        // paused.
        if (playerState == PlayerState.AUTO_PAUSE) {
            playerState = PlayerState.START
            player.start()
            adapter.setPlayerState(playerState)
            stopCallbacks = false
            //update timer progress again
            handler.post(runnable)
        }
    }


    private fun getDataFromIntent() {
        // With no user this returns at once, so no score is sent, the app bar keeps its layout
        // background and gameColor stays BLACK.
        scorePresenter.setUser(user ?: return)
        when (currentGame) {
            GameType.ASN -> {
                // The presenter's disposable is kept so that onDestroy can clear a request still
                // in flight.
                disposable.add(scorePresenter.updateASNScore(user?.user_id ?: return, score))
                appBar.setBackgroundResource(R.drawable.rect_gradient_asn)
                EventUtils.logGroupClickEvent("Game_Completion", "Game choice", "ASN")
                context?.let { gameColor = ContextCompat.getColor(it, R.color.asn_bg_end_color) }
            }
            GameType.BBG -> {
                disposable.add(scorePresenter.updateBBGScore(user?.user_id ?: return, score))
                appBar.setBackgroundResource(R.drawable.rect_gradient_bbg)
                EventUtils.logGroupClickEvent("Game_Completion", "Game choice", "BBG")
                context?.let { gameColor = ContextCompat.getColor(it, R.color.bbg_bg_end_color) }
            }
            else -> {
                appBar.setBackgroundResource(R.drawable.rect_gradient_tmk)
                winLabel.visibility = View.VISIBLE
                winLabel.text = getString(if (isWin) R.string.you_win else R.string.you_lose)

                // The score is submitted only when no previous score was passed. For example,
                // previousScore 40 sends nothing. Either way, the TMKListFragment found by tag
                // gets the new score, and the safe cast skips that step when it is absent.
                if (previousScore == -1) {
                    disposable.add(scorePresenter.updateTMKScore(user?.user_id?:return, score, gameId))
                }
                (activity?.supportFragmentManager?.findFragmentByTag("TMKListFragment") as? TMKListFragment)?.updateGameScore(gameId, score)
                EventUtils.logGroupClickEvent("Game_Completion", "Game choice", "TMK")
                context?.let { gameColor = ContextCompat.getColor(it, R.color.tmk_bg_end_color) }
            }
        }
    }

    private fun setupData() {
        activity?.let {
            // This fragment is passed as the adapter's PlayerListener, so the onSongs* overrides
            // are driven by the rows.
            adapter = SelectedOptionAdapter(it, optionList, this, gameColor)
            selectedOptionList.layoutManager = LinearLayoutManager(it)
            selectedOptionList.adapter = adapter
            selectedOptionList.setHasFixedSize(true)
            selectedOptionList.addItemDecoration(SpaceItemDecoration(dp2px(10)))
            (selectedOptionList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            // For example, three options with two right ones give correct 2 and incorrect 1.
            for (item in optionList) {
                if (item.isRightOption) correct++ else incorrect++
            }
            correctOption.text = correct.toString()
            incorrectOption.text = incorrect.toString()
            totalScore.text = score.toString()
            profileIcon.loadUrl(user?.pic)
            // The empty view replaces the list when there are no chosen options to show.
            if (adapter.itemCount <= 0)
                emptyView.visibility = View.VISIBLE
            else
                emptyView.visibility = View.GONE
        }
    }

    private fun setListener() {
        shareIcon.setOnClickListener {
            context?.let {
                // When the permission is already granted, sharing happens at once. Otherwise the
                // outcome arrives in onRequestPermissionsResult under EXTERNAL_STORAGE_PC.
                if (PermissionUtils.checkExternalStoragePermission(it)) {
                    shareScore(activity)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), EXTERNAL_STORAGE_PC)
                }
            }
        }

        leaderboardIcon.setOnClickListener {
            EventUtils.logClickEvent("Leaderboard_button", "GameWin Screen")
            activity?.startActivity(Intent(activity, LeaderboardActivity::class.java))
        }
    }

    private fun setupPlayer() {
        context?.let {
            // The player is created only when a context exists, and every later use of the
            // lateinit player depends on this.
            player = AudioPlayer(it)
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setOnPreparedListener { onPrepared() }
            // Errors are only logged. playerState, the adapter and the timer are left as they
            // were.
            player.setOnErrorListener { e ->
                onError(e)
            }
            player.setOnCompletionListener { onCompletion() }
        }
    }

    // Reached when the prepareAsync started in onSongsPlay completes.
    private fun onPrepared() {
        player.start()
        playerState = PlayerState.START
        adapter.setPlayerState(playerState)
        // Clearing the flag must come before posting, or updateProgressBar would return straight
        // away.
        stopCallbacks = false
        //Start progress timer after 100ms
        handler.postDelayed(runnable, 100)
    }

    private fun onError(e: Exception): Boolean {
        Log.e(tag, ":$e")
        return false
    }

    private fun onCompletion() {
        // STOP is not AUTO_PAUSE, so a finished song is not restarted by onResume.
        playerState = PlayerState.STOP
        adapter.setPlayerState(playerState)
        onStopHandlerCallbacks()
    }

    //update timer progress
    private fun updateProgressBar() {
        // Without this guard, a run that had already started could repost itself after a stop.
        if (stopCallbacks) return
        //Get Current Position
        val currentPosition: Long = player.currentPosition
        //Get Total Duration
        val totalDuration: Long = player.duration
        // The position and duration are passed in the player's units. For example, 30000 of 120000
        // gives SongsProgress(30000, 120000).
        adapter.setProgress(SongsProgress(currentPosition, totalDuration))
        //start progress update after 1 sec
        handler.postDelayed(runnable, 1000)
    }

    private fun onPauseSongs() {
        // Toggles between START and PAUSE. Taps while PREPARING, STOP, INIT or AUTO_PAUSE do
        // nothing.
        when (playerState) {
            PlayerState.START -> {
                playerState = PlayerState.PAUSE
                player.pause()
                adapter.setPlayerState(playerState)
                onStopHandlerCallbacks()
            }
            PlayerState.PAUSE -> {
                playerState = PlayerState.START
                player.start()
                adapter.setPlayerState(playerState)
                stopCallbacks = false
                handler.post(runnable)
            }
            else -> {}
        }
    }

    companion object {
        /**
         * Copies the activity's intent extras into arguments for onCreate. Missing extras become
         * 0, -1 and false, matching the defaults read back there.
         */
        fun newInstance(intent: Intent) =
                GameWinFragment().apply {
                    arguments = Bundle().apply {
                        putString("gameId", intent.getStringExtra("gameId"))
                        putInt("score", intent.getIntExtra("score", 0))
                        putInt("previousScore", intent.getIntExtra("previousScore", -1))
                        putSerializable("game", intent.getSerializableExtra("game"))
                        putParcelableArrayList("selected_option_list", intent.getParcelableArrayListExtra("selected_option_list"))
                        putBoolean("is_win", intent.getBooleanExtra("is_win", false))
                    }
                }
    }

    //start playing a song
    override fun onSongsPlay(songsFile: String) {
        // Resetting first drops any song already loaded so that a new data source can be set.
        player.reset()
        var songURL = ConstantsFlavor.SONGS_URL + songsFile
        // Each run of whitespace becomes one %20. For example, "my  song.mp3" becomes
        // "my%20song.mp3".
        songURL = songURL.replace(Regex("\\s+"), "%20")
        player.setDataSource(Uri.parse(songURL))
        // The state stays PREPARING until onPrepared sets START, so pause taps in between are
        // ignored.
        playerState = PlayerState.PREPARING
        player.prepareAsync()
    }

    //pause playing song
    override fun onSongsPause() {
        onPauseSongs()
    }

    //stop playing song
    override fun onSongsStop() {
        // The timer is stopped first so that no progress update reads the stopped player.
        onStopHandlerCallbacks()
        player.stopPlayback()
    }

    //stop timer progress
    private fun onStopHandlerCallbacks() {
        // Both steps are needed: the flag stops a run already in progress, and removeCallbacks
        // drops the queued one.
        stopCallbacks = true
        handler.removeCallbacks(runnable)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code EXTERNAL_STORAGE_PC is handled here. Other results just go to super.
        if (requestCode == EXTERNAL_STORAGE_PC) {
            // PermissionUtils.verifyPermissions decides from grantResults alone whether to share
            // or show the denial dialog.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                shareScore(activity)
            } else {
                DialogUtils.openPermissionDenyDialog(context, getString(R.string.storage_permission_msg))
            }
        }
    }

    //fragment in pause state, when media player playing, pause playing
    override fun onPause() {
        super.onPause()
        // Only audio that is actually playing is marked AUTO_PAUSE. A paused or stopped song keeps
        // its state, so onResume leaves it alone.
        if (player.isPlaying) {
            player.pause()
            playerState = PlayerState.AUTO_PAUSE
            onStopHandlerCallbacks()
        }
    }


    //stop playing song and release player
    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes any score submission still pending, so its callbacks do not reach a
        // destroyed fragment.
        disposable.clear()
        onStopHandlerCallbacks()
        player.stopPlayback()
        // Release comes last, after the timer and playback have been stopped.
        player.release()
    }

    // This fragment shows no loading indicator, so the progress callbacks are empty.
    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    // The score response is not used on this screen.
    override fun onResponse(response: ScoreResponse) {

    }
}
