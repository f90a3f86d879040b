package com.dalvivik.gaanapehchana.view

import android.widget.SeekBar
import com.dalvivik.gaanapehchana.utility.MusicPlayer

/**
 * Seeks the player when the user drags the bar. The bar runs 0..100 and the service's seekTo
 * takes that percentage of the track.
 */
class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set by the time updates also lands here; only user drags seek.
        if (fromUser) MusicPlayer.seekTo(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
