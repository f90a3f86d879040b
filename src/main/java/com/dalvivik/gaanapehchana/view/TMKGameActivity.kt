/*
 * Runs a round of a song-guessing game: clips stream from a URL, the player picks an answer from a
 * list, and the score, remaining chances and a level board update after each pick. Game data and
 * loading progress arrive through RxEvent.source and RxBus, which drive a loading dialog, then a
 * countdown, then the first clip. Each answer goes through onSelectAnswer, which scores it and
 * moves on to the next level or the next chance. It then calls startupNewData to reset the player
 * and load the next clip, or ends the game by handing the results to HomeActivity. A Handler polls
 * playback every 100 ms to fill the active progress bar and to end the bonus window halfway
 * through a clip.
 */
package com.dalvivik.gaanapehchana.view

import android.animation.Animator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.devbrackets.android.exomedia.AudioPlayer
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.ConstantsFlavor
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.ClipOptionAdapter
import com.dalvivik.gaanapehchana.enums.ActivityResult
import com.dalvivik.gaanapehchana.enums.DownloadingStatus
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.LoadingStatus
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.fragments.dialogs.ClipsLoadingDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.CountdownDialog
import com.dalvivik.gaanapehchana.interfaces.TMKGameView
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.common_response.ClipOptions
import com.dalvivik.gaanapehchana.models.event.ClipsEvent
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.models.response.TMKGameResponse
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.rx.RxDisposable
import com.dalvivik.gaanapehchana.rx.RxEvent
import com.dalvivik.gaanapehchana.services.TMKClipsDownloadService
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.LEVEL_NAMES
import com.dalvivik.gaanapehchana.utility.levelColors
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.utility.applyRotation
import com.dalvivik.gaanapehchana.utility.addBounceEffect
import com.dalvivik.gaanapehchana.utility.backActionCode
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.widget.TMKGameBoardView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_tmkgame.*
import kotlinx.android.synthetic.main.view_for_game_animation.view.*

class TMKGameActivity : BaseActivity(), TMKGameView {

    // Index into LEVEL_NAMES; a right answer moves it on, and reaching LEVEL_NAMES.size ends the
    // game.
    private var levelIndex = 0
    // Number of plays allowed in the whole game; wrong answers count against it across all levels,
    // since a right answer does not reset currentChance.
    private var totalChance = 3
    // One-based count of plays used so far. It rises on each wrong answer and only setInitValue
    // lowers it. The game goes on while it is at most totalChance, so with 3 the fourth play ends
    // it.
    private var currentChance = 1
    // Chance within the current level, from 1 to 3, reset to 1 on each right answer; it picks the
    // clip in findClips and forms the board cell id. It only grows together with currentChance, so
    // it can't pass currentChance and stays at most 3 while the game goes on.
    private var chanceColumn = 1
    // Number of clips expected, used as the denominator for download progress; onResponse replaces
    // it with the response's clip count.
    private var totalClips = 15
    // Which of the three on-screen clip slots (progress bar, score text, icons) is active; it
    // always changes together with chanceColumn, so the two stay equal.
    private var playerStatus = 1
    private var isGameOver = false
    private var isBonus = false
    // True until the first hideProgress, which shows the countdown once; it also makes
    // clipsDownloadingStatus leave the first start of playback to that countdown.
    private var isFirstTime = true
    // Set when expanding the game board sheet paused playback, so collapsing it resumes only a
    // pause the sheet caused, not one the player chose.
    private var isPausedFromSheet = false
    private var score: Int = 0
    // Score passed in by the caller, -1 when absent or not a number; it is only carried through to
    // the next screen.
    private var previousScore = 0
    private var gameId = ""
    private var theme = ""

    private lateinit var player: AudioPlayer
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    private var playerState = PlayerState.INIT
    // Clip found for the current level and chance; its options fill the list and its file name
    // builds the stream URL.
    private var currentClips: TMKGameResponse.Clips? = null

    private val handler = Handler()
    // Each tap on an option calls onSelectAnswer with whether it is the right one.
    private val adapter = ClipOptionAdapter(ArrayList(), this::onSelectAnswer)
    // One entry per answered clip, in answer order, passed to HomeActivity as the result list.
    private val selectedOption = ArrayList<RightOptionDetails>()
    // Download events from the clip download service; its size is how many clips have reported.
    private val clipsStatusList = ArrayList<ClipsEvent>()
    private val loadingFragment = ClipsLoadingDialog()
    private var mResponse: TMKGameResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These time events are closed under the same names in onDestroy, the second one only when
        // the game is left before it ends.
        EventUtils.logTimeEvent("Most_time_spent")
        EventUtils.logTimeEvent("Time_of_Game_inbetween_left")
        setContentView(R.layout.activity_tmkgame)
        gameId = intent?.getStringExtra("gameId") ?: ""
        theme = intent?.getStringExtra("theme") ?: ""
        // For example "120" gives 120, while a missing or non-number extra gives -1.
        previousScore = intent?.getStringExtra("previousScore")?.toIntOrNull() ?: -1
        MusicPlayer.stopMusicService()
        setupToolbar(theme)
        // setUpView must run before setListener, which uses the lateinit sheetBehavior, and
        // setupPlayer before setInitValue, which calls reset on the lateinit player; setRxSubject
        // runs last so events arrive only once the views and player exist.
        setUpView()
        setListener()
        setupPlayer()
        setInitValue()
        setRxSubject()
    }

    public override fun onResume() {
        super.onResume()
        // Only a pause made by onPause (AUTO_PAUSE) is undone here, so a pause the player chose
        // stays paused on return. Posting the runnable restarts the progress polling that onPause
        // removed.
        if (playerState == PlayerState.AUTO_PAUSE) {
            player.start()
            playerState = PlayerState.START
            handler.post(runnable)
            pauseIcon.setImageResource(R.drawable.ic_tmk_pause)
            pause.text = getString(R.string.pause)
        }
    }

    private fun setUpView() {
        loadingFragment.isCanceledOnTouchOutside = true
        tmkOptionList.layoutManager = LinearLayoutManager(this)
        tmkOptionList.adapter = adapter
        tmkOptionList.setHasFixedSize(true)
        sheetBehavior = BottomSheetBehavior.from(gameBoardSheet)
    }

    private fun setListener() {
        loadingFragment.setListener { onGoBack() }
        pauseView.setOnClickListener { onGamePause() }
        closeIcon.setOnClickListener { onCancelGame() }
        resetView.setOnClickListener { onGameReset() }
        // Tapping the board toggles the sheet; expanding it pauses playback through the sheet
        // callback below.
        gameBoard.setOnClickListener {
            if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED // SHOW
                EventUtils.logClickEvent("Tmk_Game_Board")
            } else
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // While the sheet is expanded, a touch-down on the overlay collapses it and is consumed so
        // it doesn't reach the views beneath; other touches pass through.
        overlayView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }

        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Pausing and resuming go through pauseView.performClick so the icon and label
                // change with the player. When nothing is playing (INIT or STOP), onGamePause
                // ignores the click, and on collapse the flag is cleared without a click because
                // the state is not PAUSE.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        if (playerState != PlayerState.PAUSE) {
                            isPausedFromSheet = true
                            pauseView.performClick()
                        }
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if (playerState == PlayerState.PAUSE && isPausedFromSheet) {
                            pauseView.performClick()
                        }
                        isPausedFromSheet = false
                    }
                }
            }
        })
    }


    // Restores the starting game state for a new game or a replay; it leaves isFirstTime,
    // mResponse and currentClips alone, so a replay reuses the loaded clips and shows no
    // countdown.
    private fun setInitValue() {
        totalChance = 3
        currentChance = 1
        chanceColumn = 1
        levelIndex = 0
        score = 0
        playerStatus = 1
        isGameOver = false
        isBonus = false
        levelValue.setCurrentText(LEVEL_NAMES[levelIndex])
        favoriteValue.setCurrentText("$totalChance")
        gameScore.text = "$score"
        playerState = PlayerState.INIT
        player.reset()
        selectedOption.clear()
    }

    // Tracks whether the loading dialog is shown; NONE until showProgress first runs.
    private var dialogStatus = DialogStatus.NONE
    private fun setRxSubject() {
        // With no source set, neither subscription is made, including the download one below.
        if (RxEvent.source == null) return
        RxDisposable.add(RxEvent.source
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    when (it.status) {
                        LoadingStatus.SHOW_PROGRESS -> showProgress()
                        LoadingStatus.DATA -> onResponse(it.response)
                        LoadingStatus.ERROR -> onError(Throwable("wrong"))
                        LoadingStatus.PROGRESS -> loadingFragment.changeProgress(it.progress)
                        LoadingStatus.HALF_PROGRESS -> {
                            hideProgress()
                        }
                        LoadingStatus.HIDE_PROGRESS -> {
                            // After the first load, a hide request is acted on only while the
                            // dialog is shown; the first one always goes through so the countdown
                            // starts.
                            if (dialogStatus == DialogStatus.SHOW || isFirstTime) {
                                hideProgress()
                            }
                        }
                    }
                }, Consumer { onError(it) }))
        // Download events from RxBus are delivered on the main thread and feed
        // clipsDownloadingStatus.
        RxDisposable.add(RxBus.listenDownloadingStatus(ClipsEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    clipsDownloadingStatus(it)
                }))
    }

    // Records one download event per clip index and, once every clip has reported, closes a later
    // loading dialog and starts playback.
    private fun clipsDownloadingStatus(clipsEvent: ClipsEvent) {
        // An index not yet in the list appends the event, and an index already there replaces that
        // entry. Progress is the share of clips reported, e.g. 6 of 15 gives (6 * 100) / 15 = 40.
        if (clipsStatusList.getOrNull(clipsEvent.index) == null)
            clipsStatusList.add(clipsEvent).also {
                if (loadingFragment.dialog != null
                        && loadingFragment.dialog.isShowing)
                    loadingFragment.changeProgress((clipsStatusList.size * 100) / totalClips)
            }
        else clipsStatusList[clipsEvent.index] = clipsEvent

        // Only applies to dialogs after the first, whose start is left to the countdown in
        // hideProgress. A STARTING event doesn't start playback even when the count is full.
        if (!isFirstTime && dialogStatus == DialogStatus.SHOW &&
                clipsStatusList.size >= totalClips
                && clipsEvent.status != DownloadingStatus.STARTING) {
            loadingFragment.hideLoading()
            dialogStatus = DialogStatus.HIDE
            onPlaySongs()
        }
    }

    // Player events route into this activity: prepared starts playback, an error shows a dialog
    // that finishes the activity, and completion ends the clip's slot display.
    private fun setupPlayer() {
        player = AudioPlayer(this)
        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        player.setOnPreparedListener { onPrepared() }
        player.setOnErrorListener { onError() }
        player.setOnCompletionListener { onCompletion() }
    }

    // Toggles only between START and PAUSE; in INIT, STOP or AUTO_PAUSE a tap does nothing. The
    // progress runnable keeps running while paused, so the bar simply holds still.
    private fun onGamePause() {
        when (playerState) {
            PlayerState.START -> {
                playerState = PlayerState.PAUSE
                player.pause()
                pauseIcon.setImageResource(R.drawable.ic_tmk_play)
                pause.text = getString(R.string.play)
            }
            PlayerState.PAUSE -> {
                playerState = PlayerState.START
                player.start()
                pauseIcon.setImageResource(R.drawable.ic_tmk_pause)
                pause.text = getString(R.string.pause)
            }
            else -> {}
        }
    }

    // Pauses through onPause so that playerState becomes AUTO_PAUSE if a clip was playing; the
    // negative button then resumes it through onResume. The positive button leaves for the info
    // screen.
    private fun onCancelGame() {
        onPause()
        DialogUtils.dialogWithCancelListener(this,
                getString(R.string.are_you_sure_close_game),
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            dialog.dismiss()
                            onResume()
                        }
                        DialogInterface.BUTTON_POSITIVE -> onGoBack()
                    }
                })
    }

    // Replays from level one with the data already loaded: state is reset, the board is redrawn
    // from mResponse, and the first clip is loaded and played.
    fun onGameReset() {
        setInitValue()
        setGameBoardScore()
        startupNewData()
    }

    override fun showProgress() {
        dialogStatus = DialogStatus.SHOW
        loadingFragment.showLoading(this)
    }

    // Closes the loading dialog and makes later dialogs non-cancelable. On the first call only, it
    // shows the countdown and, when that finishes, plays the first clip and starts the pulse on
    // slot one.
    override fun hideProgress() {
        loadingFragment.hideLoading()
        loadingFragment.isCancelable = false
        dialogStatus = DialogStatus.HIDE
        if (isFirstTime) {
            isFirstTime = false
            CountdownDialog.show(this) {
                onPlaySongs()
                animateBackground(bgView1)
            }
        }
    }

    // Stores the game data, then redraws the board and the current clip's options and scores. With
    // no clip list, totalClips becomes 15.
    override fun onResponse(response: TMKGameResponse) {
        mResponse = response
        totalClips = mResponse?.lists?.clips?.size ?: 15
        setGameBoardScore()
        setNewClipData()
    }

    // A stream error or an error status closes the loading dialog and shows a connection error
    // whose button finishes the activity.
    override fun onError(throwable: Throwable) {
        Log.d("Error", throwable.toString())
        loadingFragment.hideLoading()
        dialogStatus = DialogStatus.HIDE
        DialogUtils.openDialog(this,
                getString(R.string.connection_error),
                DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
    }


    // The level name is matched ignoring case. The chance number must equal the current one, and
    // the first match is used.
    private fun findClips(clip: String, index: Int): TMKGameResponse.Clips? {
        return mResponse?.lists?.clips?.firstOrNull { it.clipLevel.equals(clip, true) && it.chance == index }
    }

    private fun onPlaySongs() {
        startSongs()
    }

    // Each run of whitespace in the URL becomes one %20, so "a  b.mp3" becomes "a%20b.mp3".
    // prepareAsync returns at once, and playback starts in onPrepared.
    private fun startSongs() {
        val url = ConstantsFlavor.CLIPS_URL + currentClips?.clipFileName
        player.setDataSource(Uri.parse(url.replace("\\s+".toRegex(), "%20")))
        player.prepareAsync()
    }

    // Single instance, so that removeCallbacks really drops the pending progress updates
    private val runnable by lazy { Runnable { updateProgressBar() } }

    // The active slot's progress bar gets the clip length as its maximum, so the positions set in
    // updateProgressBar fill it; polling starts 100 ms later.
    private fun onPrepared() {
        player.start()
        playerState = PlayerState.START
        when (playerStatus) {
            1 -> progressbar1.max = player.duration.toInt()
            2 -> progressbar2.max = player.duration.toInt()
            3 -> progressbar3.max = player.duration.toInt()
        }
        handler.postDelayed(runnable, 100)
        pauseView.visibility = View.VISIBLE
        pauseIcon.setImageResource(R.drawable.ic_tmk_pause)
        pause.text = getString(R.string.pause)
    }

    // Returns true as the listener's result, marking the error as handled.
    private fun onError(): Boolean {
        DialogUtils.openDialog(this,
                getString(R.string.connection_error),
                DialogInterface.OnClickListener { dialog, which -> finish() })
        return true
    }

    // Marks the clip ended: the active slot's loader animates and the pause control hides until
    // the next clip is prepared. Polling goes on, since only INIT or removeCallbacks stops it.
    private fun onCompletion() {
        when (playerStatus) {
            1 -> loaderIcon1.startAnimation()
            2 -> loaderIcon2.startAnimation()
            3 -> loaderIcon3.startAnimation()
        }
        playerState = PlayerState.STOP
        pauseView.visibility = View.INVISIBLE
    }


    // Fills the 15 board cells, five levels in each of three rows, one row per chance. Each row is
    // doubled when its own flag is "1": bonus for row 1, bonus_tmk2 for row 2, bonus_tmk3 for row
    // 3. For example sa2 "15" with bonus_tmk2 "1" shows "30", and a value that is not a number
    // shows "0" when doubled.
    private fun setGameBoardScore() {
        mResponse?.lists?.score?.let { score ->
            if ("1" == mResponse?.lists?.bonus) {
                sa1.setScore("${(score.sa1?.toIntOrNull() ?: 0) * 2}")
                re1.setScore("${(score.re1?.toIntOrNull() ?: 0) * 2}")
                ga1.setScore("${(score.ga1?.toIntOrNull() ?: 0) * 2}")
                ma1.setScore("${(score.ma1?.toIntOrNull() ?: 0) * 2}")
                pa1.setScore("${(score.pa1?.toIntOrNull() ?: 0) * 2}")
            } else {
                sa1.setScore(score.sa1)
                re1.setScore(score.re1)
                ga1.setScore(score.ga1)
                ma1.setScore(score.ma1)
                pa1.setScore(score.pa1)
            }

            if ("1" == mResponse?.lists?.bonus_tmk2) {
                sa2.setScore("${(score.sa2?.toIntOrNull() ?: 0) * 2}")
                re2.setScore("${(score.re2?.toIntOrNull() ?: 0) * 2}")
                ga2.setScore("${(score.ga2?.toIntOrNull() ?: 0) * 2}")
                ma2.setScore("${(score.ma2?.toIntOrNull() ?: 0) * 2}")
                pa2.setScore("${(score.pa2?.toIntOrNull() ?: 0) * 2}")
            } else {
                sa2.setScore(score.sa2)
                re2.setScore(score.re2)
                ga2.setScore(score.ga2)
                ma2.setScore(score.ma2)
                pa2.setScore(score.pa2)
            }

            if ("1" == mResponse?.lists?.bonus_tmk3) {
                sa3.setScore("${(score.sa3?.toIntOrNull() ?: 0) * 2}")
                re3.setScore("${(score.re3?.toIntOrNull() ?: 0) * 2}")
                ga3.setScore("${(score.ga3?.toIntOrNull() ?: 0) * 2}")
                ma3.setScore("${(score.ma3?.toIntOrNull() ?: 0) * 2}")
                pa3.setScore("${(score.pa3?.toIntOrNull() ?: 0) * 2}")
            } else {
                sa3.setScore(score.sa3)
                re3.setScore(score.re3)
                ga3.setScore(score.ga3)
                ma3.setScore(score.ma3)
                pa3.setScore(score.pa3)
            }
        }
    }

    // Looks up the clip for the current level and chance, shows its three slot scores and loads
    // its options. isBonus starts false for the new clip until updateProgressBar sets it. If no
    // clip matches, the option list keeps its old entries.
    private fun setNewClipData() {
        isBonus = false
        currentClips = findClips(LEVEL_NAMES[levelIndex], chanceColumn)
        setClipsScore(mResponse?.lists?.score, LEVEL_NAMES[levelIndex])
        currentClips?.options?.let(adapter::updateGameList)
    }

    // Shows the scores for all three chances of one level. The text is doubled when that chance's
    // bonus flag is "1", while the tag always keeps the plain value, which updateProgressBar puts
    // back into the text once the bonus window ends. A level name outside the five cases leaves
    // texts and tags as they were.
    private fun setClipsScore(score: TMKGameResponse.Score?, clipName: String) {
        when (clipName) {
            "Sa" -> {
                clipscore1.text = if ("1" == mResponse?.lists?.bonus) "${(score?.sa1?.toIntOrNull() ?: 0) * 2}" else score?.sa1
                clipscore2.text = if ("1" == mResponse?.lists?.bonus_tmk2) "${(score?.sa2?.toIntOrNull() ?: 0) * 2}" else score?.sa2
                clipscore3.text = if ("1" == mResponse?.lists?.bonus_tmk3) "${(score?.sa3?.toIntOrNull() ?: 0) * 2}" else score?.sa3
                clipscore1.tag = score?.sa1
                clipscore2.tag = score?.sa2
                clipscore3.tag = score?.sa3
            }
            "Re" -> {
                clipscore1.text = if ("1" == mResponse?.lists?.bonus) "${(score?.re1?.toIntOrNull() ?: 0) * 2}" else score?.re1
                clipscore2.text = if ("1" == mResponse?.lists?.bonus_tmk2) "${(score?.re2?.toIntOrNull() ?: 0) * 2}" else score?.re2
                clipscore3.text = if ("1" == mResponse?.lists?.bonus_tmk3) "${(score?.re3?.toIntOrNull() ?: 0) * 2}" else score?.re3
                clipscore1.tag = score?.re1
                clipscore2.tag = score?.re2
                clipscore3.tag = score?.re3
            }
            "Ga" -> {
                clipscore1.text = if ("1" == mResponse?.lists?.bonus) "${(score?.ga1?.toIntOrNull() ?: 0) * 2}" else score?.ga1
                clipscore2.text = if ("1" == mResponse?.lists?.bonus_tmk2) "${(score?.ga2?.toIntOrNull() ?: 0) * 2}" else score?.ga2
                clipscore3.text = if ("1" == mResponse?.lists?.bonus_tmk3) "${(score?.ga3?.toIntOrNull() ?: 0) * 2}" else score?.ga3
                clipscore1.tag = score?.ga1
                clipscore2.tag = score?.ga2
                clipscore3.tag = score?.ga3
            }
            "Ma" -> {
                clipscore1.text = if ("1" == mResponse?.lists?.bonus) "${(score?.ma1?.toIntOrNull() ?: 0) * 2}" else score?.ma1
                clipscore2.text = if ("1" == mResponse?.lists?.bonus_tmk2) "${(score?.ma2?.toIntOrNull() ?: 0) * 2}" else score?.ma2
                clipscore3.text = if ("1" == mResponse?.lists?.bonus_tmk3) "${(score?.ma3?.toIntOrNull() ?: 0) * 2}" else score?.ma3
                clipscore1.tag = score?.ma1
                clipscore2.tag = score?.ma2
                clipscore3.tag = score?.ma3
            }
            "Pa" -> {
                clipscore1.text = if ("1" == mResponse?.lists?.bonus) "${(score?.pa1?.toIntOrNull() ?: 0) * 2}" else score?.pa1
                clipscore2.text = if ("1" == mResponse?.lists?.bonus_tmk2) "${(score?.pa2?.toIntOrNull() ?: 0) * 2}" else score?.pa2
                clipscore3.text = if ("1" == mResponse?.lists?.bonus_tmk3) "${(score?.pa3?.toIntOrNull() ?: 0) * 2}" else score?.pa3
                clipscore1.tag = score?.pa1
                clipscore2.tag = score?.pa2
                clipscore3.tag = score?.pa3
            }
        }
    }

    // Scores an answer with the number shown in the active slot's text, so a right answer inside
    // the bonus window earns the doubled value and after it the plain one. The entry is recorded
    // before any state changes.
    private fun onSelectAnswer(isAnswerRight: Boolean, option: ClipOptions) {
        // The active slot's text must hold a whole number here; setPlayerState writes "X" only
        // into the slots before the active one.
        val (score, diamondIcon) = when (playerStatus) {
            1 -> {
                clipscore1.text.toString().toInt() to diamondIcon1
            }
            2 -> {
                clipscore2.text.toString().toInt() to diamondIcon2
            }
            3 -> {
                clipscore3.text.toString().toInt() to diamondIcon3
            }
            else -> 0 to null
        }
        addSongInfo(currentClips, score, isAnswerRight, isBonus)

        try {
            // The board cell id is the lowercased level name plus the chance number, e.g. "Sa" and
            // chance column 2 give "sa2". This matches the ids used in setGameBoardScore.
            findViewById<TMKGameBoardView>(resources.getIdentifier(LEVEL_NAMES[levelIndex].toLowerCase() + chanceColumn,
                    "id",
                    packageName))
                    .changeView(isAnswerRight)

            // Collapses the sheet after a pick; this step is skipped when the lookup throws, for
            // example when no view has the built id.
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } catch (e: Exception) {
        }

        // A right answer adds the score, moves to the next level and resets to the first slot; the
        // icon flies to the score only inside the bonus window. Passing the last level sets
        // isGameOver, and startupNewData then ends the game.
        if (isAnswerRight) {
            if (isBonus && diamondIcon != null)
                animateView(diamondIcon, score)
            this.score += score
            levelIndex++
            if (levelIndex >= LEVEL_NAMES.size) isGameOver = true
            else {
                levelValue.setText(LEVEL_NAMES[levelIndex])
                val currentView = levelValue.currentView
                if (currentView is TextView)
                    currentView
                            .setTextColor(Color.parseColor(levelColors.get(LEVEL_NAMES[levelIndex].toLowerCase())))
            }
            gameScore.text = "${this.score}"
            playerStatus = 1
            chanceColumn = 1

            starIcon.applyRotation()
        } else {
            favoriteValue.setText("${totalChance - currentChance}")
            favoriteIcon.addBounceEffect()
            currentChance++
            chanceColumn++
            playerStatus++
        }
        startupNewData()
    }

    // Goes on while the game isn't over and plays remain; with totalChance 3 the game ends once
    // currentChance reaches 4. Before loading a clip it resets the player, sets INIT and drops
    // pending polls, so no update from the old clip reaches the new slot.
    private fun startupNewData() {
        if (!isGameOver && totalChance >= currentChance) {
            player.reset()
            playerState = PlayerState.INIT
            handler.removeCallbacks(runnable)
            setNewClipData()
            setPlayerState()
            onPlaySongs()
        } else onGameOver()
    }


    // Hands the results to HomeActivity and closes this screen; is_win is true only when plays
    // remained, that is when the levels ran out rather than the chances.
    private fun onGameOver() {
        isGameOver = true
        val intent = Intent().apply {
            putExtra("game", GameType.TMK)
            putExtra("gameId", mResponse?.lists?.id)
            putExtra("score", score)
            putExtra("previousScore", previousScore)
            putParcelableArrayListExtra("selected_option_list", selectedOption)
            putExtra("is_win", totalChance >= currentChance)
            setClass(this@TMKGameActivity, HomeActivity::class.java)
        }
        startActivityForResult(intent, -1)
        finish()
    }

    // Enlarges and highlights the active slot after resetAllPlayer shrinks all three. Slots before
    // the active one get "X" to mark chances already lost in this level.
    private fun setPlayerState() {
        resetAllPlayer()
        when (playerStatus) {
            1 -> {
                gameProgress1.setLayoutParams(180, 180)
                bgView1.setLayoutParams(80, 80)
                diamondIcon1.visibility = View.VISIBLE
                diamondIcon1.setImageResource(R.drawable.ic_jewels)
                bgView1.setBackgroundResource(R.drawable.circle_white_with_yellow_boader)
                clipscore1.setTextColor(ContextCompat.getColor(this, R.color.white))
                animateBackground(bgView1)
            }
            2 -> {
                clipscore1.text = "X"
                gameProgress2.setLayoutParams(180, 180)
                bgView2.setLayoutParams(80, 80)
                diamondIcon2.visibility = View.VISIBLE
                diamondIcon2.setImageResource(R.drawable.ic_jewels)
                bgView2.setBackgroundResource(R.drawable.circle_white_with_yellow_boader)
                clipscore2.setTextColor(ContextCompat.getColor(this, R.color.white))
                animateBackground(bgView2)
            }
            3 -> {
                clipscore1.text = "X"
                clipscore2.text = "X"
                gameProgress3.setLayoutParams(180, 180)
                bgView3.setLayoutParams(80, 80)
                diamondIcon3.visibility = View.VISIBLE
                diamondIcon3.setImageResource(R.drawable.ic_jewels)
                bgView3.setBackgroundResource(R.drawable.circle_white_with_yellow_boader)
                clipscore3.setTextColor(ContextCompat.getColor(this, R.color.white))
                animateBackground(bgView3)
            }
        }
    }

    // Puts all three slots back in their small, idle look: animations stopped, sizes back to 70 dp
    // and 30 dp, icons hidden, colors and progress reset.
    private fun resetAllPlayer() {
        loaderIcon1.clearAnimation()
        loaderIcon2.clearAnimation()
        loaderIcon3.clearAnimation()
        bgView1.clearAnimation()
        bgView2.clearAnimation()
        bgView3.clearAnimation()
        gameProgress1.setLayoutParams(70, 70)
        gameProgress2.setLayoutParams(70, 70)
        gameProgress3.setLayoutParams(70, 70)
        bgView1.setLayoutParams(30, 30)
        bgView2.setLayoutParams(30, 30)
        bgView3.setLayoutParams(30, 30)
        diamondIcon1.visibility = View.GONE
        diamondIcon2.visibility = View.GONE
        diamondIcon3.visibility = View.GONE
        bgView1.setBackgroundResource(R.drawable.circle_yellow)
        bgView2.setBackgroundResource(R.drawable.circle_yellow)
        bgView3.setBackgroundResource(R.drawable.circle_yellow)
        clipscore1.setTextColor(ContextCompat.getColor(this, R.color.redOrange))
        clipscore2.setTextColor(ContextCompat.getColor(this, R.color.redOrange))
        clipscore3.setTextColor(ContextCompat.getColor(this, R.color.redOrange))
        progressbar1.progress = 0
        progressbar2.progress = 0
        progressbar3.progress = 0
    }

    // Sizes are given in dp and converted to pixels; requestLayout applies the new size.
    private fun View.setLayoutParams(width: Int, height: Int) {
        val layoutParam = this.layoutParams
        layoutParam.width = dp2px(width)
        layoutParam.height = dp2px(height)
        this.requestLayout()
        this.invalidate()
    }

    // Makes a floating copy of the slot's icon with the earned score, placed one icon height above
    // the icon, and adds it to rootView for the fly-to-score animation.
    private fun animateView(icon: ImageView, score: Int) {
        val location = IntArray(2)
        icon.getLocationOnScreen(location)
        val view = layoutInflater
                .inflate(R.layout.view_for_game_animation, rootView, false)
        view.bonusIcon.setImageDrawable(icon.drawable)
        view.bonusScore.text = score.toString()
        view.x = location[0].toFloat()
        view.y = location[1].toFloat() - icon.height
        rootView.addView(view)
        view.startAnimation()
    }

    // Moves the view toward gameScore's left and top positions over 700 ms, then removes it from
    // rootView so the copies don't pile up.
    private fun View.startAnimation() {
        animate().translationX(gameScore.left.toFloat())
                .translationY(gameScore.top.toFloat())
                .setDuration(700)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        this@TMKGameActivity.rootView.removeView(this@startAnimation)
                    }

                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {}
                })

    }

    // Pulses the view between full and 120% size around its center, 500 ms each way, repeating
    // until clearAnimation is called.
    private fun animateBackground(view: View) {
        val scale = ScaleAnimation(1f, 1.2f, 1f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 500
        scale.repeatCount = Animation.INFINITE
        scale.repeatMode = Animation.REVERSE
        view.startAnimation(scale)
    }

    // Runs through the runnable and reposts itself every 100 ms; only removeCallbacks or the INIT
    // state stops it, and INIT returns without reposting, so onPrepared must start it again.
    private fun updateProgressBar() {
        if (playerState == PlayerState.INIT) return

        // The bonus window is the first half of the clip, and only when the active chance's flag
        // is "1". For a 30000 ms clip, positions below 15000 count as bonus.
        val bonus = when (playerStatus) {
            1 -> mResponse?.lists?.bonus.let {
                if ("1" == it)
                    player.currentPosition < (player.duration / 2)
                else false
            }
            2 -> mResponse?.lists?.bonus_tmk2.let {
                if ("1" == it)
                    player.currentPosition < (player.duration / 2)
                else false
            }
            3 -> mResponse?.lists?.bonus_tmk3.let {
                if ("1" == it)
                    player.currentPosition < (player.duration / 2)
                else false
            }
            else -> false
        }
        isBonus = bonus
        when (playerStatus) {
            1 -> {
                progressbar1.progress = player.currentPosition.toInt()
                if (isBonus) {
                    diamondIcon1.setImageResource(R.drawable.ic_jewels)
                    clipscore1.setTextColor(ContextCompat.getColor(this, R.color.white))
                } else {
                    diamondIcon1.setImageResource(R.drawable.ic_star_24dp)
                    clipscore1.setTextColor(ContextCompat.getColor(this, R.color.blue_start_color))
                    clipscore1.text = clipscore1.tag.toString()
                    bgView1.clearAnimation()
                    changeGameBoardScore(clipscore1.tag.toString())
                }
            }
            2 -> {
                progressbar2.progress = player.currentPosition.toInt()
                if (isBonus) {
                    diamondIcon2.setImageResource(R.drawable.ic_jewels)
                    clipscore2.setTextColor(ContextCompat.getColor(this, R.color.white))
                } else {
                    diamondIcon2.setImageResource(R.drawable.ic_star_24dp)
                    clipscore2.setTextColor(ContextCompat.getColor(this, R.color.blue_start_color))
                    clipscore2.text = clipscore2.tag.toString()
                    bgView2.clearAnimation()
                    changeGameBoardScore(clipscore2.tag.toString())
                }
            }
            3 -> {
                progressbar3.progress = player.currentPosition.toInt()
                if (isBonus) {
                    diamondIcon3.setImageResource(R.drawable.ic_jewels)
                    clipscore3.setTextColor(ContextCompat.getColor(this, R.color.white))
                } else {
                    diamondIcon3.setImageResource(R.drawable.ic_star_24dp)
                    clipscore3.setTextColor(ContextCompat.getColor(this, R.color.blue_start_color))
                    clipscore3.text = clipscore3.tag.toString()
                    bgView3.clearAnimation()
                    changeGameBoardScore(clipscore3.tag.toString())
                }
            }
        }
        handler.postDelayed(runnable, 100)
    }

    // Writes the score into the board cell of the current level and chance; a failed lookup is
    // ignored.
    private fun changeGameBoardScore(score: String) {
        try {
            findViewById<TMKGameBoardView>(resources.getIdentifier(LEVEL_NAMES[levelIndex].toLowerCase() + chanceColumn,
                    "id",
                    packageName)).setScore(score)
        } catch (e: Exception) {
        }
    }

    // Any result other than RESULT_OK finishes this activity; an OK result for backActionCode may
    // replay or close it.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK)
            when (requestCode) {
                backActionCode -> data.parseIntent()
            }
        else finish()
    }

    // REPLAY restarts with the loaded data and NEW_GAME closes the screen; any other or missing
    // value does nothing.
    private fun Intent?.parseIntent() {
        val result = this?.getSerializableExtra("result")
        when (result) {
            ActivityResult.REPLAY -> onGameReset()
            ActivityResult.NEW_GAME -> finish()
        }
    }


    // Copies the clip's song details into a PlayList entry for the results list. The level name
    // comes from currentClips, the same clip onSelectAnswer passes in, and is "" when there is no
    // clip.
    private fun addSongInfo(songDetails: TMKGameResponse.Clips?, currentClipScore: Int, isAnswerRight: Boolean, isBonus: Boolean) {
        val details = PlayList().apply {
            id = songDetails?.songid
            song = songDetails?.songname
            mp3File = songDetails?.songMp3File
            movieName = songDetails?.songMovie
            year = songDetails?.songYear
            thumbnail = songDetails?.thumbnail
            singer1 = songDetails?.songSinger
            composer1 = songDetails?.songComposer
            lyricist = songDetails?.songLyricist
            ratingAvg = songDetails?.ratingAvg
            comments1 = songDetails?.songComment
        }
        val clipLevel = currentClips?.clipLevel ?: ""
        selectedOption.add(RightOptionDetails(details, currentClipScore,
                clipLevel, isAnswerRight, isBonus))
    }

    // Stops the clip download service and returns to TMKInfoActivity with the extras this screen
    // was started with. previousScore goes back as text, so an absent value returns as "-1".
    private fun onGoBack() {
        TMKClipsDownloadService.stopService(this)
        val intent = Intent().apply {
            putExtra("gameId", gameId)
            putExtra("theme", theme)
            putExtra("previousScore", previousScore.toString())
            setClass(this@TMKGameActivity, TMKInfoActivity::class.java)
        }
        startActivityForResult(intent, -1)
        finish()
    }

    // Only a pause made here becomes AUTO_PAUSE, which onResume undoes; polling is stopped only in
    // that case.
    public override fun onPause() {
        super.onPause()
        if (player.isPlaying) {
            player.pause()
            playerState = PlayerState.AUTO_PAUSE
            handler.removeCallbacks(runnable)
        }
    }

    // Playback is stopped only once the game is over; otherwise onPause has already paused it so
    // it can resume later.
    override fun onStop() {
        super.onStop()
        if (isGameOver) {
            player.stopPlayback()
            playerState = PlayerState.STOP
            handler.removeCallbacks(runnable)
        }
    }

    override fun onBackPressed() {
        onCancelGame()
    }

    // Releases the player and drops the Rx subscriptions and the download service. Clearing
    // RxEvent.source makes setRxSubject return early in a later instance unless the source is set
    // again. The early-leave events are logged only when the game did not end.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
        player.stopPlayback()
        player.release()
        RxDisposable.clear()
        TMKClipsDownloadService.stopService(this)
        RxEvent.source = null
        EventUtils.logGroupClickEvent("Most_time_spent", "game", "TMK")
        if (!isGameOver) {
            EventUtils.logGroupClickEvent("Game_inbetween_left", "Game choice", "TMK")
            EventUtils.logGroupClickEvent("Time_of_Game_inbetween_left", "game", "TMK")
        }
    }

    private enum class DialogStatus {
        NONE, SHOW, HIDE
    }
}
