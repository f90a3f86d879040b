/*
 * Shows a loading dialog with a spinner and a ring progress bar while clips download, sized to 80%
 * of the screen width. showLoading adds it only when it is not already added. changeProgress can
 * be called from any thread: it moves its work to the UI thread, and the first positive value
 * stops the spinner. hideLoading dismisses it after a short delay. A user cancel runs the listener
 * set through setListener.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.widget.LoadingSpinner
import com.dalvivik.gaanapehchana.widget.RingProgressBar

class ClipsLoadingDialog : BaseDialogFragment() {

    /**
     * Read in onResume for both outside-touch and back-key cancelling, so set it before the dialog
     * resumes; the default false keeps the user from cancelling it.
     */
    var isCanceledOnTouchOutside = false
    private var listener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clips_loading_dialog, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<LoadingSpinner?>(R.id.spinner)?.startAnimation()
    }

    override fun onResume() {
        super.onResume()
        dialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        dialog?.setCancelable(isCanceledOnTouchOutside)
        dialog?.window?.let {
            // For example, a 1080 px wide screen gives 864.0, which becomes 864 px.
            val dialogWidth = getDeviceWidth() * 0.8
            it.setLayout(dialogWidth.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun changeProgress(progress: Int) {
        // Zero or a negative value leaves the spinner running.
        if (progress > 0) {
            activity?.runOnUiThread {
                view?.findViewById<LoadingSpinner?>(R.id.spinner)?.clearAnimation()
            }
        }

        // Updates come from download threads, and may come before the view exists or after it is
        // gone.
        activity?.runOnUiThread { view?.findViewById<RingProgressBar?>(R.id.progressbar)?.setProgress(progress) }
    }

    fun showLoading(appCompatActivity: AppCompatActivity) {
        // Calling show again on a fragment that is already added would add the same fragment a
        // second time.
        if (!isAdded) {
            if (!isVisible) {
                show(appCompatActivity.fragmentManager, null)
            }
        }
    }

    fun hideLoading(time: Long = 100) {
        // Handler() uses the calling thread's Looper, so call this from a thread that has one,
        // normally the main thread.
        Handler().postDelayed({
            try {
                // Skips the dismiss when the activity is gone, finishing or destroyed, or the
                // dialog is not visible; errors are logged, not rethrown.
                if (activity != null && activity?.isFinishing != true) {
                    if (activity?.isDestroyed != true) {
                        if (isVisible)
                            dismissAllowingStateLoss()
                    }
                }
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        }, time)
    }

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        // Runs on a user cancel only; a dismiss through hideLoading does not go through onCancel.
        listener?.invoke()
    }

}
