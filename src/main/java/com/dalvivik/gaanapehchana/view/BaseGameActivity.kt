/*
 * Base Android activity for a timed clip-guessing game that plays one audio clip at a time through
 * an ExoMedia AudioPlayer under a shared countdown. setContentView wires the views, listeners and
 * player, then listens on RxBus for clip download events. Once every clip has reported, startSongs
 * loads the current clip and starts the countdown, and onPrepared starts playback and a 100 ms
 * progress loop. playerState, timerState and timeLeft carry the game across user pauses, lifecycle
 * pauses and resets. Answers gathered through addSongInfo go with the score to HomeActivity in
 * onGameOver; subclasses fill in onSelectAnswer, onCompletion, onError and updateProgressBar.
 */
package com.dalvivik.gaanapehchana.view

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.ImageButton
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
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.enums.TimerState
import com.dalvivik.gaanapehchana.firebasehelper.model.GamePlayedInfo
import com.dalvivik.gaanapehchana.fragments.dialogs.ClipsLoadingDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.PausedGameDialog
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.common_response.ClipOptions
import com.dalvivik.gaanapehchana.models.common_response.Clips
import com.dalvivik.gaanapehchana.models.event.ClipsEvent
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.utility.backActionCode
import com.dalvivik.gaanapehchana.utility.getDurationString
import com.dalvivik.gaanapehchana.widget.LoadingSpinner
import com.dalvivik.gaanapehchana.widget.RingProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

@SuppressLint("Registered")
open class BaseGameActivity : BaseActivity() {

    protected val handler = Handler()
    /**
     * Moves INIT to START in onPrepared, START and PAUSE/AUTO_PAUSE toggle in onGamePause,
     * AUTO_PAUSE comes from onPause, and STOP is set only in onStop after game over.
     */
    protected var playerState: PlayerState = PlayerState.INIT
    /**
     * One entry per answered clip, appended by addSongInfo, cleared by onGameReset and sent to
     * HomeActivity by onGameOver.
     */
    protected val selectedOption: ArrayList<RightOptionDetails> =
        ArrayList()

    /**
     * Guards the countdown so at most one GameTimeOut runs; only START allows cancelling and only
     * INIT allows creating a new one.
     */
    private var timerState: TimerState = TimerState.INIT

    /**
     * The Runnable is created once and kept, so postDelayed and removeCallbacks always
     * see the same Runnable instance and removal actually cancels the pending tick.
     */
    protected val runnable = Runnable { updateProgressBar() }
    /**
     * Full game length in milliseconds, restored into timeLeft on reset.
     */
    protected var totalTime: Long = 0
    protected var clipIndex: Int = 0
    protected var score: Int = 0
    /**
     * Divisor for the download progress percentage and the count of events needed before playback
     * starts.
     */
    protected var totalClips: Int = 0
    protected var isGameOver = false
    /**
     * Milliseconds left on the countdown, updated every tick so a paused game resumes from where
     * it stopped.
     */
    protected var timeLeft: Long = 0

    protected val disposable = CompositeDisposable()
    protected lateinit var player: AudioPlayer
    protected lateinit var adapter: ClipOptionAdapter
    protected lateinit var dialog: PausedGameDialog
    protected lateinit var gameType: GameType
    private var timeOut: GameTimeOut? = null


    protected lateinit var progressbar: RingProgressBar
    protected lateinit var pauseView: LinearLayout
    protected lateinit var resetView: LinearLayout
    protected lateinit var pauseIcon: ImageButton
    protected lateinit var pause: TextView
    protected lateinit var loaderIcon: LoadingSpinner
    protected lateinit var clipScore: TextView
    protected lateinit var timer: TextView
    protected var currentClips: Clips? = null
    private val clipsLoader = ClipsLoadingDialog()
    private val clipsStatusList = ArrayList<ClipsEvent>()
    private val playedInfo = GamePlayedInfo()

    /**
     * The base version only reschedules itself every 100 ms; overrides that update the ring
     * progress must keep the postDelayed or the loop stops.
     */
    protected open fun updateProgressBar() {
        handler.postDelayed(runnable, 100)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // Order matters: setListener uses the views bound by setupView, and the RxBus subscription
        // comes last so download events only arrive once the player exists.
        MusicPlayer.stopMusicService()
        setupView()
        setListener()
        setupPlayer()
        disposable.add(
            RxBus.listenDownloadingStatus(ClipsEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clipsDownloadingStatus(it) })
    }

    override fun onResume() {
        super.onResume()
        // AUTO_PAUSE is set only when onPause interrupted live playback, so returning to the
        // screen offers resume, reset or close instead of silently resuming.
        if (playerState == PlayerState.AUTO_PAUSE)
            dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK finishes this activity; an OK result acts only for
        // backActionCode and only on NEW_GAME or REPLAY.
        if (resultCode == RESULT_OK) {
            if (requestCode == backActionCode) {
                val result = data?.getSerializableExtra("result")

                when (result) {
                    ActivityResult.NEW_GAME -> onNewGame()
                    ActivityResult.REPLAY -> onGameReset()
                }
            }
        } else {
            finish()
        }
    }

    protected open fun setupView() {
        pauseIcon = findViewById(R.id.pauseIcon)
        pause = findViewById(R.id.pause)
        pauseView = findViewById(R.id.pauseView)
        resetView = findViewById(R.id.resetView)
        loaderIcon = findViewById(R.id.loaderIcon)
        clipScore = findViewById(R.id.clipScore)
        timer = findViewById(R.id.timer)
        progressbar = findViewById(R.id.progressbar)
        // Starts empty; each answer tap is routed to onSelectAnswer.
        adapter = ClipOptionAdapter(
            ArrayList(),
            ::onSelectAnswer
        )
        dialog = PausedGameDialog(this)
    }

    protected open fun setListener() {
        pauseView.setOnClickListener { onGamePause() }
        findViewById<ImageView>(R.id.closeIcon).setOnClickListener { onCancelGame() }
        resetView.setOnClickListener {
            // Calls onPause directly to halt audio and the countdown while the confirmation dialog
            // is up; cancelling resumes only if that call actually interrupted playback.
            onPause()
            DialogUtils.dialogWithCancelListener(this,
                getString(R.string.are_you_sure_reset_game),
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            dialog.dismiss()
                            if (playerState == PlayerState.AUTO_PAUSE)
                                onGamePause()
                        }
                        DialogInterface.BUTTON_POSITIVE -> {
                            dialog.dismiss()
                            onGameReset()
                        }
                    }
                })
        }
        dialog.setCallbacks(object : PausedGameDialog.Callbacks {
            override fun onClose() {
                finish()
            }

            override fun onReset() {
                onGameReset()
            }

            override fun onPlay() {
                onGamePause()
            }

        })
    }

    private fun setupPlayer() {
        player = AudioPlayer(this).apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnPreparedListener { onPrepared() }
            setOnErrorListener { onError() }
            setOnCompletionListener { onCompletion() }
        }
    }

    // Tracks clip download progress and starts playback once all clips are ready.
    private fun clipsDownloadingStatus(clipsEvent: ClipsEvent) {
        // A new index is appended to the end of the list rather than stored at that index;
        // progress is size * 100 / totalClips, so 3 of 10 clips shows 30.
        if (clipsStatusList.getOrNull(clipsEvent.index) == null) {
            clipsStatusList.add(clipsEvent)
            if (clipsLoader.dialog?.isShowing == true)
                clipsLoader.changeProgress(clipsStatusList.size.times(100).div(totalClips))
        } else
            clipsStatusList[clipsEvent.index] = clipsEvent

        // Playback starts only while the loader is showing, once the list holds at least
        // totalClips events and the latest event is past STARTING.
        if (clipsLoader.dialog?.isShowing == true && clipsStatusList.size >= totalClips && clipsEvent.status != DownloadingStatus.STARTING) {
            clipsLoader.hideLoading()
            onPlaySongs()
        }
    }

    protected open fun onPrepared() {
        player.start()
        playerState = PlayerState.START
        // The duration is in milliseconds, so the ring's max is the clip length in ms.
        progressbar.max = player.duration.toInt()
        pauseView.visibility = View.VISIBLE
        pause.text = getString(R.string.pause)
        pauseIcon.setImageResource(if (gameType == GameType.BBG) R.drawable.ic_bbg_pause else R.drawable.ic_asn_pause)
        handler.postDelayed(runnable, 100)

    }

    protected open fun onSelectAnswer(isAnswerRight: Boolean, option: ClipOptions) {
    }

    protected open fun onGamePause() {
        // Toggles between playing and paused; INIT and STOP fall to the empty branch, so taps
        // before the clip is prepared do nothing.
        when (playerState) {
            PlayerState.START -> {
                player.pause()
                playerState = PlayerState.PAUSE
                pauseIcon.setImageResource(if (gameType == GameType.BBG) R.drawable.ic_bbg_play else R.drawable.ic_asn_play)
                pause.text = getString(R.string.play)
                handler.removeCallbacks(runnable)
                stopGameOutTimer()
            }

            PlayerState.PAUSE, PlayerState.AUTO_PAUSE -> {
                player.start()
                playerState = PlayerState.START
                pauseIcon.setImageResource(if (gameType == GameType.BBG) R.drawable.ic_bbg_pause else R.drawable.ic_asn_pause)
                pause.text = getString(R.string.pause)
                handler.post(runnable)
                // Restarts the countdown from timeLeft, the value stored by the last tick before
                // the pause.
                startGameOutTimer(timeLeft)
            }

            else -> {
            }
        }
    }

    private fun onNewGame() {
        Intent().apply {
            putExtra("game", gameType)
            setClass(this@BaseGameActivity, DecadesActivity::class.java)
        }.let {
            // RESULT_OK (-1) is passed as the request code. A negative request code returns no
            // result to this activity, so only a backActionCode launch reaches onActivityResult.
            startActivityForResult(it, RESULT_OK)
        }
        finish()
    }

    protected open fun onGameReset() {
        // Stopping first returns timerState to INIT so the next startGameOutTimer can create a
        // fresh countdown from totalTime; the player itself is left to overriding code.
        stopGameOutTimer()
        isGameOver = false
        score = 0
        timeLeft = totalTime
        timer.text = totalTime.getDurationString()
        selectedOption.clear()

    }

    private fun onCancelGame() {
        onPause()
        // Like the reset button, pauses audio and countdown before asking; confirming opens
        // DecadesActivity with the game type and finishes this screen.
        DialogUtils.dialogWithCancelListener(this,
            getString(R.string.are_you_sure_close_game),
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                        if (playerState == PlayerState.AUTO_PAUSE)
                            onGamePause()
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        Intent().apply {
                            putExtra("game", gameType)
                            setClass(this@BaseGameActivity, DecadesActivity::class.java)
                        }.let {
                            startActivityForResult(it, RESULT_OK)
                        }
                        finish()
                    }
                }
            })
    }

    protected open fun onError(): Boolean {
        return false
    }

    protected open fun onCompletion() {
    }

    /**
     * Returns the player to INIT so the next setDataSource and prepareAsync cycle can run, and
     * stops the progress loop.
     */
    protected fun resetPlayer() {
        player.reset()
        playerState = PlayerState.INIT
        handler.removeCallbacks(runnable)
    }

    protected fun onPlaySongs() {
        startSongs()
    }

    private fun startSongs() {
        // Whitespace runs in the file name become %20, so "my  song.mp3" becomes "my%20song.mp3";
        // preparation is asynchronous and playback begins in onPrepared.
        player.setDataSource(
            Uri.parse(
                "${ConstantsFlavor.CLIPS_URL}${currentClips?.details?.clipFileName}".replace(
                    "\\s+".toRegex(), "%20"
                )
            )
        )
        player.prepareAsync()
        // The countdown starts while the clip is still preparing, so buffering time counts against
        // the player.
        startGameOutTimer(timeLeft)
    }

    protected fun startGameOutTimer(remainingTime: Long) {
        // A call while a countdown is already running is ignored, so resuming never stacks two
        // timers.
        if (timerState == TimerState.INIT) {
            timeOut = GameTimeOut(remainingTime, 1000)
            this.timeOut?.start()
            timerState = TimerState.START
        }
    }

    private fun stopGameOutTimer() {
        if (timerState == TimerState.START) {
            timeOut?.cancel()
            timeOut = null
            timerState = TimerState.INIT
        }
    }

    /**
     * Ticks once a second; as an inner class it writes timeLeft and the timer text of the
     * enclosing activity.
     */
    inner class GameTimeOut(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            timer.text = millisUntilFinished.getDurationString()
            timeLeft = millisUntilFinished
        }

        override fun onFinish() {
            // isGameOver keeps the finish from launching the results screen a second time if a
            // subclass already ended the game.
            if (!isGameOver)
                onGameOver()
        }
    }

    protected fun addSongInfo(
        songDetails: Clips.SongDetails?,
        level: String?,
        currentClipScore: Int,
        isAnswerRight: Boolean,
        isBonus: Boolean
    ) {
        // Copies the song fields one by one; null songDetails yields a PlayList with every field
        // null, and a null level is stored as an empty string.
        val playlist = PlayList().apply {
            this.id = songDetails?.id
            this.song = songDetails?.song
            this.mp3File = songDetails?.mp3File
            this.movieName = songDetails?.movieName
            this.year = songDetails?.year
            this.thumbnail = songDetails?.thumbnail
            this.singer1 = songDetails?.singer1
            this.singer2 = songDetails?.singer2
            this.singer3 = songDetails?.singer3
            this.singer4 = songDetails?.singer4
            this.singer5 = songDetails?.singer5
            this.composer1 = songDetails?.composer1
            this.composer2 = songDetails?.composer2
            this.lyricist = songDetails?.lyricist
            this.lyrics = songDetails?.lyrics
            this.ratingAvg = songDetails?.ratingavg
            this.comments1 = songDetails?.comments1
        }

        selectedOption.add(
            RightOptionDetails(
                playlist,
                currentClipScore,
                level ?: "",
                isAnswerRight,
                isBonus
            )
        )
    }

    protected fun onGameOver() {
        // Set before launching so the countdown's onFinish skips a second call and onStop tears
        // the player down when this screen is left.
        isGameOver = true
        Intent().apply {
            putExtra("game", gameType)
            putExtra("score", score)
            putExtra("info", playedInfo)
            putParcelableArrayListExtra("selected_option_list", selectedOption)
            setClass(this@BaseGameActivity, HomeActivity::class.java)
        }.let {
            startActivityForResult(it, RESULT_OK)
        }
    }


    override fun onPause() {
        super.onPause()
        // Only live playback is marked AUTO_PAUSE; a user pause stays PAUSE so onResume does not
        // show the paused dialog.
        if (player.isPlaying) {
            player.pause()
            playerState = PlayerState.AUTO_PAUSE
            handler.removeCallbacks(runnable)
            pauseIcon.setImageResource(if (gameType == GameType.BBG) R.drawable.ic_bbg_play else R.drawable.ic_asn_play)
            pause.text = getString(R.string.play)
        }
        // Always stops the countdown, even when nothing was playing. timeLeft still holds the
        // time left.
        stopGameOutTimer()

    }

    override fun onStop() {
        super.onStop()
        // Player and subscriptions are torn down here only after game over; a stopped game that is
        // still running keeps them for a later resume.
        if (isGameOver) {
            player.reset()
            player.stopPlayback()
            playerState = PlayerState.STOP
            handler.removeCallbacks(runnable)
            disposable.clear()
        }
    }

    override fun onBackPressed() {
        onCancelGame()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player's resources and clears the RxBus subscription so no download events
        // reach a destroyed activity.
        player.stopPlayback()
        player.release()
        playerState = PlayerState.INIT
        handler.removeCallbacks(runnable)
        disposable.clear()
    }
}
