/*
 * Runs one song-guessing game from a clip list received over RxBus, showing each clip's level,
 * points and answer options in turn. onResponse sets the totals and first clip, then a countdown
 * dialog starts playback. Each answer or playback completion calls startupNewData, which resets
 * the player, advances clipIndex and either loads the next clip or ends the game. clipScore's text
 * holds the reward on display and its tag holds the base points. updateProgressBar swaps the text
 * back to the tag once the bonus half of the clip passes, so the reward depends on when the answer
 * comes.
 */
package com.dalvivik.gaanapehchana.view

import android.animation.Animator
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.fragments.dialogs.CountdownDialog
import com.dalvivik.gaanapehchana.models.common_response.ClipOptions
import com.dalvivik.gaanapehchana.models.common_response.Scoring
import com.dalvivik.gaanapehchana.models.response.BBGameResponse
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.services.BBGClipsDownloadService
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.MILLI_SECONDS
import com.dalvivik.gaanapehchana.utility.SECONDS
import com.dalvivik.gaanapehchana.utility.applyRotation
import com.dalvivik.gaanapehchana.utility.getDurationString
import com.dalvivik.gaanapehchana.utility.levelColors
import kotlinx.android.synthetic.main.activity_bbgame.*
import kotlinx.android.synthetic.main.view_for_game_animation.view.*

class BBGameActivity : BaseGameActivity() {
    // Latest clip response; null until onResponse runs, so clip lookups before then produce null.
    private var mResponse: BBGameResponse? = null
    // Recomputed on every progress tick and passed along with each answer to decide the bonus
    // animation.
    private var isBonus = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These event names are paired with the logGroupClickEvent calls of the same names in
        // onDestroy.
        EventUtils.logTimeEvent("Most_time_spent")
        EventUtils.logTimeEvent("Time_of_Game_inbetween_left")
        setContentView(R.layout.activity_bbgame)
        setupToolbar(getString(R.string.bbg_title))
        // The response arrives asynchronously and is what starts the game; the subscription is
        // held in disposable.
        disposable.add(RxBus.listenClipsResponse(BBGameResponse::class.java)
                .subscribe { onResponse(it) })
    }

    override fun setupView() {
        super.setupView()
        gameType = GameType.BBG
        bbgOptionList.layoutManager = LinearLayoutManager(this)
        bbgOptionList.adapter = adapter
        bbgOptionList.setHasFixedSize(true)
    }

    private fun onResponse(response: BBGameResponse) {
        mResponse = response
        totalClips = mResponse?.clips?.size ?: 0
        // bbgLength must be present, since a null value throws here; it is converted with SECONDS
        // and MILLI_SECONDS into the time budget.
        totalTime = mResponse?.bbgLength!! * SECONDS * MILLI_SECONDS
        timeLeft = totalTime
        timer.text = totalTime.getDurationString()
        gameScore.text = score.toString()
        // The first clip is loaded before the countdown, so its level and options are already
        // shown while it runs.
        setNewClip()
        CountdownDialog.show(this) { onPlaySongs() }
    }


    private fun setNewClip() {
        // get throws on an out-of-range index; startupNewData checks clipIndex against totalClips
        // before calling this.
        currentClips = mResponse?.clips?.get(clipIndex)
        val clipName = currentClips?.details?.clipLevel.orEmpty()
        level.setText(clipName)
        (level.currentView as? TextView)?.let {
            it.setTextColor(Color.parseColor(levelColors[clipName.toLowerCase()]))
        }

        setClipsScore(mResponse?.scoring, clipName)
        // Returns early when the clip has no options, which also skips the icon setup and the
        // background pulse.
        adapter.updateGameList(currentClips?.options ?: return)
        if (mResponse?.scoring?.bonus == 1) {
            diamondIcon.setImageResource(R.drawable.ic_jewels)
            clipScore.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            diamondIcon.setImageResource(R.drawable.ic_star_24dp)
            clipScore.setTextColor(ContextCompat.getColor(this, R.color.purple))
        }

        bgView?.clearAnimation()
        animateBackground(bgView)
    }

    private fun setClipsScore(score: Scoring?, clipName: String) {
        // Bonus rounds double the clip's points
        val bonusMultiplier = if (mResponse?.scoring?.bonus == 1) 2 else 1
        // Example: level "Pa", scoring.pa "10" and bonus 1 give the text "20" and the tag "10". A
        // non-numeric value counts as 0, and an unknown level shows "0".
        clipScore.text = when (clipName.toLowerCase()) {
            "ga" -> {
                clipScore.tag = score?.ga
                "${bonusMultiplier * (score?.ga?.toIntOrNull() ?: 0)}"
            }
            "ma" -> {
                clipScore.tag = score?.ma
                "${bonusMultiplier * (score?.ma?.toIntOrNull() ?: 0)}"
            }
            "pa" -> {
                clipScore.tag = score?.pa
                "${bonusMultiplier * (score?.pa?.toIntOrNull() ?: 0)}"
            }
            "re" -> {
                clipScore.tag = score?.re
                "${bonusMultiplier * (score?.re?.toIntOrNull() ?: 0)}"
            }
            "sa" -> {
                clipScore.tag = score?.sa
                "${bonusMultiplier * (score?.sa?.toIntOrNull() ?: 0)}"
            }
            else -> "0"
        }

    }

    override fun onCompletion() {
        startupNewData()
    }

    override fun updateProgressBar() {
        // Returning here also skips the repost below, so polling stops until it is started again.
        if (playerState == PlayerState.INIT) return
        progressbar.progress = player.currentPosition.toInt()
        // Example: with a 30000 ms clip in a bonus round, only positions below 15000 ms keep the
        // bonus.
        isBonus = (mResponse?.scoring?.bonus == 1
                && player.currentPosition < player.duration / 2)
        if (isBonus) {
            diamondIcon.setImageResource(R.drawable.ic_jewels)
            clipScore.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            diamondIcon.setImageResource(R.drawable.ic_star_24dp)
            clipScore.setTextColor(ContextCompat.getColor(this, R.color.purple))
            // Puts back the base points from the tag, which drops the bonus multiplier for the
            // rest of the clip.
            clipScore.text = clipScore.tag?.toString().orEmpty()
            bgView?.clearAnimation()
        }
        // Reposts itself every 100 ms, keeping progress and bonus state current.
        handler.postDelayed(runnable, 100)
    }

    override fun onGameReset() {
        super.onGameReset()
        // Set to -1 so the increment in startupNewData lands on the first clip, 0.
        clipIndex = -1
        gameScore.text = score.toString()
        startupNewData()
    }

    override fun onSelectAnswer(isAnswerRight: Boolean, option: ClipOptions) {
        // The reward is read from the text on display, so it is the doubled value during the bonus
        // window and the base value after it. The text must be numeric, because toInt throws
        // otherwise.
        val reward = clipScore.text.toString().toInt()
        val songDetail = currentClips?.songDetails
        val clipLevel = currentClips?.details?.clipLevel
        // Song info is recorded with the reward whether the answer was right or wrong.
        addSongInfo(songDetail, clipLevel, reward, isAnswerRight, isBonus)
        if (isAnswerRight) {
            score += reward
            gameScore.text = score.toString()
            if (isBonus) {
                animateView()
            }

            starIcon.applyRotation()
        }
        startupNewData()
    }

    private fun animateView() {
        val viewLocation = IntArray(2)
        diamondIcon.getLocationOnScreen(viewLocation)
        // rootView supplies layout params, but the view is attached by hand below so it can be
        // positioned first.
        val customView = layoutInflater.inflate(R.layout.view_for_game_animation, rootView, false)
        customView.bonusIcon.setImageDrawable(diamondIcon.drawable)
        customView.bonusScore.text = clipScore.text.toString()
        customView.x = viewLocation[0].toFloat()
        // Starts one icon-height above the diamond icon.
        customView.y = (viewLocation[1] - diamondIcon.height).toFloat()
        rootView.addView(customView)
        startAnimation(customView)
    }

    private fun startAnimation(view: View) {
        // Flies the copy toward gameScore's left/top over 700 ms; only the end callback acts,
        // removing the temporary view.
        view.animate().translationX(gameScore.left.toFloat())
                .translationY(gameScore.top.toFloat())
                .setDuration(700)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        rootView.removeView(view)
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                })
    }

    // Pulses between 1.0 and 1.2 scale around the centre, 500 ms each way, repeating until
    // clearAnimation is called.
    private fun animateBackground(view: View) {
        val scale = ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        scale.duration = 500
        scale.repeatCount = Animation.INFINITE
        scale.repeatMode = Animation.REVERSE
        view.startAnimation(scale)
    }

    private fun startupNewData() {
        // The player is reset before the index advances, so the old clip never plays past the
        // switch.
        resetPlayer()
        clipIndex++
        if (clipIndex >= totalClips) {
            onGameOver()
        } else {
            setNewClip()
            onPlaySongs()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BBGClipsDownloadService.stopService(this)
        EventUtils.logGroupClickEvent("Most_time_spent", "game", "BBG")
        // The mid-game-exit events are logged only when the game did not reach onGameOver.
        if (!isGameOver) {
            EventUtils.logGroupClickEvent("Game_inbetween_left", "Game choice", "BBG")
            EventUtils.logGroupClickEvent("Time_of_Game_inbetween_left", "game", "BBG")
        }
    }
}
