/*
 * Shows a dialog that sends a password-reset request for an entered email and, on success, opens
 * ResetPasswordDialog in its place. The resetPassword click checks the email and the network
 * before calling ForgotPasswordPresenter, which gets this dialog as its ForgotPasswordView. The
 * overridden view methods below are how progress and results come back. The returned subscription
 * goes into RxDisposable and RxDisposable.clear() runs in onDestroyView.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.ForgotPasswordView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.presenter.ForgotPasswordPresenter
import com.dalvivik.gaanapehchana.rx.RxDisposable
import com.dalvivik.gaanapehchana.utility.ValidationUtils
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast

class ForgotPasswordDialog : KeyBoardListenerFragment(), ForgotPasswordView {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<TextView>(R.id.resetPassword).setOnClickListener {
            val email = this.view!!.findViewById<EditText>(R.id.edtEmailId).text.toString()
            if (ValidationUtils.isValidEmail(email)) {
                // Nothing happens when the fragment has no activity.
                this@ForgotPasswordDialog.activity?.let {
                    if (it.isNetworkAvailable()) {
                        // The Disposable is kept in RxDisposable so onDestroyView can clear it.
                        RxDisposable.add(ForgotPasswordPresenter(this).forgotPassword(email))
                    } else {
                        onNetworkError()
                    }
                }
            } else {
                this.view!!.findViewById<EditText>(R.id.edtEmailId).requestFocus()
                this.view!!.findViewById<EditText>(R.id.edtEmailId).error = getString(R.string.enter_valid_email_address)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 90% of the device width, e.g. 1080 px gives 972; the height wraps the content.
        dialog?.window?.setLayout((getDeviceWidth() * .9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun showProgress() {
        // The button is hidden while the request runs, so it cannot be sent twice.
        view!!.findViewById<TextView>(R.id.resetPassword).visibility = View.GONE
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // Safe calls here, unlike in showProgress.
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        view!!.findViewById<TextView>(R.id.resetPassword)?.visibility = View.VISIBLE
    }

    override fun onResponse(response: BaseResponse) {
        // Shown through the activity's fragment manager, so the new dialog is not tied to this
        // one, which is dismissed right after.
        val dialog = ResetPasswordDialog()
        dialog.show(activity?.supportFragmentManager, "dialog")
        dismiss()
    }

    override fun onNetworkError() {
        activity?.showToast(R.string.connection_error)
    }

    /**
     * Every error is reported as an unknown email; the error body is not read.
     */
    override fun onError(error: ErrorResponse?) {
        activity?.showToast(R.string.email_does_not_exist)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RxDisposable.clear()
    }


}
