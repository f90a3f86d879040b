/*
 * Shows a non-cancelable pause dialog whose three image buttons report close, reset or play to a
 * Callbacks object given through setCallbacks. Reset and play dismiss the dialog before notifying,
 * while close only notifies. Until setCallbacks is called, the clicks do nothing beyond those
 * dismissals.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ImageButton
import com.dalvivik.gaanapehchana.R

class PausedGameDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    interface Callbacks {
        fun onClose()
        fun onReset()
        fun onPlay()
    }

    private var callbacks: Callbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.paused_game_dialog)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
        setListener()
    }

    fun setListener(){
        // Close does not dismiss, so the dialog stays open until the callback or its owner closes
        // it.
        findViewById<ImageButton>(R.id.closeGame).setOnClickListener { callbacks?.onClose() }
        // Dismissing first means the dialog is already closing when the reset or play callback
        // runs.
        findViewById<ImageButton>(R.id.resetGame).setOnClickListener { dismiss(); callbacks?.onReset() }
        findViewById<ImageButton>(R.id.playGame).setOnClickListener { dismiss(); callbacks?.onPlay() }
    }

    fun setCallbacks(callbacks: Callbacks) {
        this.callbacks = callbacks
    }
}
