/*
 * Gives radio screens no-op MusicService player callbacks and a RadioView progress pair that
 * toggles the view with id progressBar, so subclasses override only what they need. The bar is
 * looked up in onViewCreated. Before that, or when a layout has no such id, showProgress and
 * hideProgress do nothing.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.R

open class BaseRadioFragment : BaseFragment(), RadioView, MusicService.PlayerServiceListener {

    private var progressBar: ProgressBar? = null

    /**
     * These player callbacks do nothing here; subclasses override the ones they react to.
     */
    override fun onCompletedAudio() {
    }

    override fun onContinueAudio() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
    }

    override fun onPaused() {
    }

    override fun onPlaying() {
    }

    override fun onPreparedAudio(audioName: String?, duration: Long) {
    }

    override fun onPreparing(position: Int) {
    }

    override fun onTimeChanged(currentTime: Long, duration: Long) {
    }

    override fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    override fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }


}
