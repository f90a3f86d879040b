/*
 * Runs a clip-guessing game in which each clip plays only up to a pause point and then stops until
 * the player either answers or taps the replay prompt. Clip data arrives over RxBus in onResponse,
 * which sets the clip count and timings and starts play after a countdown. updateProgressBar
 * watches the playback position against pauseTime and switches the views through changeViewStates.
 * Each replay moves pauseTime one interval further and lowers the clip's points. Answers and
 * finished clips go to startupNewData, which moves to the next clip or ends the game.
 */
package com.dalvivik.gaanapehchana.view

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.fragments.dialogs.CountdownDialog
import com.dalvivik.gaanapehchana.models.common_response.ClipOptions
import com.dalvivik.gaanapehchana.models.common_response.Scoring
import com.dalvivik.gaanapehchana.models.response.ASNGameResponse
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.services.ASNClipsDownloadService
import com.dalvivik.gaanapehchana.utility.applyRotation
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.utility.getDurationString
import com.dalvivik.gaanapehchana.utility.levelColors
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.MILLI_SECONDS
import com.dalvivik.gaanapehchana.utility.SECONDS
import kotlinx.android.synthetic.main.activity_asngame.*

class ASNGameActivity : BaseGameActivity() {

    private var mResponse: ASNGameResponse? = null

    private var intervalTime: Long = 0
    private var pauseTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventUtils.logTimeEvent("Most_time_spent")
        EventUtils.logTimeEvent("Time_of_Game_inbetween_left")
        setContentView(R.layout.activity_asngame)
        setupToolbar(getString(R.string.aursunao_title))
        // Each clips response received while the activity lives restarts setup through onResponse;
        // the subscription is kept in disposable.
        disposable.add(RxBus.listenClipsResponse(ASNGameResponse::class.java).subscribe {
            onResponse(it)
        })
    }

    override fun onResume() {
        super.onResume()
        // The dialog is reshown only when playback stopped at a pause point, which is the state
        // where the replay prompt is visible.
        if (playerState == PlayerState.PAUSE) {
            if (aurSunaoIcon.visibility == View.VISIBLE) {
                dialog.show()
            }
        }
    }

    override fun setupView() {
        super.setupView()
        gameType = GameType.ASN
        asnOptionList.layoutManager = LinearLayoutManager(this)
        asnOptionList.adapter = adapter
        asnOptionList.setHasFixedSize(true)
    }

    override fun setListener() {
        super.setListener()
        aurSunaoIcon.setOnClickListener { onAurSunaoClip() }
    }

    override fun onGameReset() {
        super.onGameReset()
        // Set to -1 so the increment in startupNewData lands on the first clip, index 0.
        clipIndex = -1
        gameScore.text = score.toString()
        startupNewData()
    }

    private fun onAurSunaoClip() {
        (clipScore.text.toString().toInt()).let {
            if (it != 0) {
                clipScore.text = (it - 1).toString()
            }
        }

        // Moves the next stop one interval further, so with an interval of 5000 the clip stops at
        // 5000, then at 10000 after one replay.
        pauseTime += intervalTime
        player.start()
        playerState = PlayerState.START
        handler.post(runnable)
        changeViewStates(false)
        pauseView.visibility = View.VISIBLE
        startGameOutTimer(timeLeft)
    }

    override fun onGamePause() {
        // While the prompt is showing, the player is already stopped, so the base pause handling
        // is skipped and only the game-out timer is started again with the remaining time.
        if (aurSunaoIcon.visibility != View.VISIBLE) {
            super.onGamePause()
        } else {
            startGameOutTimer(timeLeft)
        }
    }

    private fun onResponse(response: ASNGameResponse) {
        mResponse = response
        totalClips = mResponse?.clips?.size ?: 0
        // The length and interval values are scaled by SECONDS and MILLI_SECONDS, so they can be
        // compared with the player position and with the timer.
        totalTime = (mResponse?.length!! * SECONDS * MILLI_SECONDS).toLong()
        timeLeft = totalTime
        intervalTime = (mResponse?.interval!! * MILLI_SECONDS).toLong()
        pauseTime = intervalTime
        timer.text = totalTime.getDurationString()

        gameScore.text = score.toString()
        setNewClip()
        CountdownDialog.show(this) { onPlaySongs() }
    }

    private fun setNewClip() {
        // Uses whatever clipIndex holds when the response arrives; startupNewData is what moves it
        // forward afterwards.
        currentClips = mResponse?.clips?.get(clipIndex)
        val clipLevel: String = currentClips?.details?.clipLevel ?: ""
        level.setText(currentClips?.details?.clipLevel)
        (level.currentView as? TextView)?.apply {
            // The lookup is by lower-case level name, so "GA" and "ga" get the same color.
            val color: String? = levelColors[clipLevel.toLowerCase()]
            setTextColor(Color.parseColor(color))
        }
        setClipsScore(mResponse?.scoring, clipLevel)
        // If the clip has no options, the method returns here and the list keeps the previous
        // clip's options.
        adapter.updateGameList(currentClips?.options ?: return)
    }

    private fun setClipsScore(score: Scoring?, clipName: String) {
        // Only the five listed levels set the score; any other level leaves the previous clip's
        // score text in place.
        when (clipName.toLowerCase()) {
            "ga" -> clipScore.text = score?.ga.toString()
            "ma" -> clipScore.text = score?.ma.toString()
            "pa" -> clipScore.text = score?.pa.toString()
            "re" -> clipScore.text = score?.re.toString()
            "sa" -> clipScore.text = score?.sa.toString()
        }
    }

    override fun onCompletion() {
        startupNewData()
    }

    override fun updateProgressBar() {
        if (playerState != PlayerState.START) return

        val pos = player.currentPosition.toInt()
        progressbar.progress = pos
        // The pos != 0 check stops a clip from pausing at its very start when pauseTime is 0.
        if (pos != 0 && pos >= pauseTime) {
            player.pause()
            playerState = PlayerState.PAUSE
            handler.removeCallbacks(runnable)
            changeViewStates(true)
            pauseView.visibility = View.INVISIBLE
            return
        }

        super.updateProgressBar()
    }

    override fun onSelectAnswer(isAnswerRight: Boolean, option: ClipOptions) {
        // Points come from the displayed score, so replays taken on this clip reduce what a right
        // answer adds.
        val clipPoints = clipScore.text.toString().toInt()
        val songDetails = currentClips?.songDetails
        val level: String? = currentClips?.details?.clipLevel
        addSongInfo(songDetails, level, clipPoints, isAnswerRight, false)
        if (isAnswerRight) {
            score += clipPoints
            gameScore.text = score.toString()
            starIcon.applyRotation()
        }
        startupNewData()
    }

    private fun startupNewData() {
        resetPlayer()
        changeViewStates(false)
        // pauseTime is reset so the next clip gets one interval before its first stop.
        clipIndex++
        pauseTime = intervalTime
        // Once the index passes the last clip, the game ends and no new clip is set.
        if (clipIndex >= totalClips) {
            onGameOver()
        } else {
            setNewClip()
            onPlaySongs()
        }
    }

    private fun changeViewStates(showReplayPrompt: Boolean) {
        // true shows the aur sunao prompt, false shows the clip score
        if (showReplayPrompt) {
            aurSunaoIcon.visibility = View.VISIBLE
            playInfo.visibility = View.VISIBLE
            diamondIcon.visibility = View.INVISIBLE
            clipScore.visibility = View.INVISIBLE
            startBounceAnimation()
            startZoomInAnimation()
        } else {
            diamondIcon.visibility = View.VISIBLE
            clipScore.visibility = View.VISIBLE
            aurSunaoIcon.visibility = View.GONE
            playInfo.visibility = View.GONE
            aurSunaoIcon.clearAnimation()
            // Both kinds of animation have to be stopped: clearAnimation ends the view animations,
            // and cancel ends the property animator.
            jumpAnimation?.cancel()
            playInfo.clearAnimation()
        }
    }

    // The bounce runs until the prompt hides; clearAnimation does not stop a property animator.
    private var jumpAnimation: ObjectAnimator? = null

    private fun startBounceAnimation() {
        // Cancels any running bounce first, so showing the prompt again does not stack animators
        // on the same view.
        jumpAnimation?.cancel()
        // The icon moves between 5dp below and 5dp above its resting place, reversing every 500 ms
        // without end.
        jumpAnimation = ObjectAnimator.ofFloat(
                aurSunaoIcon, "translationY", dp2px(5).toFloat(), -dp2px(5).toFloat()
        ).apply {
            interpolator = OvershootInterpolator()
            startDelay = 100
            duration = 500
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
        }
        jumpAnimation?.start()
    }

    private fun startZoomInAnimation() {
        // Scales the info view from its own center up to 1.2 times its size and back, repeating
        // until changeViewStates(false) clears it.
        val zoomAnimation = ScaleAnimation(
                1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        zoomAnimation.apply {
            duration = 500
            startOffset = 100
            repeatMode = ScaleAnimation.REVERSE
            repeatCount = ScaleAnimation.INFINITE
        }
        playInfo.startAnimation(zoomAnimation)
    }

    override fun onDestroy() {
        super.onDestroy()
        jumpAnimation?.cancel()
        // Stops the clip download service when the screen is destroyed.
        ASNClipsDownloadService.stopService(this)
        EventUtils.logGroupClickEvent("Most_time_spent", "game", "ASN")
        // The in-between-left events are logged only when the player leaves before the game is
        // over.
        if (!isGameOver) {
            EventUtils.logGroupClickEvent("Game_inbetween_left", "Game choice", "ASN")
            EventUtils.logGroupClickEvent("Time_of_Game_inbetween_left", "game", "ASN")
        }
    }
}
