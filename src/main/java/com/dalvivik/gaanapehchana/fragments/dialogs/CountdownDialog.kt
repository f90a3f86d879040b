/*
 * Shows a dialog the user cannot cancel, which counts down from 3 once per second, then runs the
 * listener and dismisses itself. onResume creates a Handler and schedules the first tick. onPause
 * removes the tick, so time in the background is not counted, and the remaining count survives in
 * totalTime. Each tick schedules the next one until the count reaches zero.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.getDeviceWidth

class CountdownDialog : BaseDialogFragment() {

    private var totalTime = 3
    private var pauseTime = totalTime
    private var handler: Handler? = null
    // None in a dialog the system recreates: its activity starts its own countdown.
    private var listener: (() -> Unit)? = null

    companion object {
        fun show(context: AppCompatActivity, listener: () -> Unit) {
            val dialog = CountdownDialog()
            dialog.listener = listener
            // Committing with state loss lets show run even after the activity has saved its
            // state.
            context.fragmentManager.beginTransaction().add(dialog, "dialog").commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_countdown, container, false)
    }

    override fun onResume() {
        super.onResume()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.let {
            val dialogWidth = getDeviceWidth() * 0.8
            it.setLayout(dialogWidth.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Shows the remaining count, 3 on the first resume; after a pause at 2, it shows 2 again
        // and goes on from there.
        val title = view!!.findViewById<TextView>(R.id.timer)
        title.text = totalTime.toString()
        handler = Handler()
        handler?.postDelayed(runnable, 1000)
    }

    override fun onPause() {
        super.onPause()
        // Without this the ticks would keep running while the dialog is paused.
        handler?.removeCallbacks(runnable)
        handler = null
    }

    private val runnable = object : Runnable {
        override fun run() {
            // From 3, tick one shows 2, tick two shows 1, and tick three reaches 0, about three
            // seconds after resume.
            totalTime--
            pauseTime = totalTime
            if (pauseTime > 0) {
                val title = view!!.findViewById<TextView?>(R.id.timer)
                title?.text = pauseTime.toString()
                handler?.postDelayed(this, 1000)
            } else {
                listener?.invoke()
                dismissAllowingStateLoss()
            }
        }

    }
}
