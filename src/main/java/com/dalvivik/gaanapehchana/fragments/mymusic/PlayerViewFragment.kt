/*
 * Shows one playlist entry's thumbnail, song name and movie name, and spins the thumbnail like a
 * disc. newInstance sets the entry before any view exists, and onViewCreated then fills the three
 * views from it. start must come after the view is created, because startAnimation reads view with
 * !!. pauseAnimation, resumeAnimation and stop all act on the single animator held in anim, and
 * losing the visible hint calls stop.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.loadCircleImage

class PlayerViewFragment : BaseFragment() {
    private var playList: PlayList? = null
    private var anim: ObjectAnimator? = null

    companion object {
        @JvmStatic
        fun newInstance(playList: PlayList) =
                PlayerViewFragment().apply {
                    this.playList = playList
                }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser)
            stop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_player_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.thumbIcon).loadCircleImage(playList?.thumbnail, R.drawable.ic_player_disc)
        view.findViewById<TextView>(R.id.songName).text = playList?.song
        view.findViewById<TextView>(R.id.songMovie).text = playList?.movieName
    }

    /**
     * The default of 30000 ms gives one full turn every 30 seconds, repeated without end.
     */
    fun start(duration: Long = 30000) {
        startAnimation(duration)
    }


    fun resumeAnimation() {
        // Below KITKAT the animator is started again instead of resumed, so the turn replays from
        // 0 degrees rather than from where it halted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            anim?.resume()
        else anim?.start()
    }

    fun pauseAnimation() {
        // On older versions cancel is used in place of pause, which leaves the image at its
        // current angle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            anim?.pause()
        else anim?.cancel()
    }

    /**
     * The image is rotated back to 0 so the next start begins upright.
     */
    fun stop() {
        anim?.cancel()
        // the visibility hint can arrive before the view exists
        view?.findViewById<ImageView>(R.id.thumbIcon)?.animate()?.rotation(0F);
        view?.findViewById<ImageView>(R.id.thumbIcon)?.clearAnimation();
    }

    /**
     * Each call builds a new animator and replaces anim. The animation runs from 0 to 360 with
     * RESTART, and because 360 and 0 look the same, each cycle joins without a visible jump.
     */
    private fun startAnimation(duration: Long) {
        view!!.findViewById<ImageView>(R.id.thumbIcon)?.let { image ->
            anim = ObjectAnimator.ofFloat(image, "rotation", 0F, 360F)
            anim?.duration = duration
            anim?.repeatCount = ObjectAnimator.INFINITE
            anim?.repeatMode = ObjectAnimator.RESTART
            anim?.start()
        }
    }
}
