/*
 * Collects a new password, its retype and a code, checks them locally, and only then asks the
 * presenter to reset the password. The subscription it returns is kept in a CompositeDisposable
 * that onDestroy clears. Results come back through the ForgotPasswordView callbacks: progress
 * swaps the button for a spinner, success shows a toast and dismisses the dialog, and errors show
 * a toast. onResume sizes the window to 90% of the device width with a transparent background.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.ForgotPasswordView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.presenter.ForgotPasswordPresenter
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.RoundTextView
import io.reactivex.disposables.CompositeDisposable

class ResetPasswordDialog : KeyBoardListenerFragment(), ForgotPasswordView  {
    /**
     * The presenter is built with this dialog as its view when the object is constructed, before
     * any view exists.
     */
    private val presenter = ForgotPasswordPresenter(this)
    private val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RoundTextView>(R.id.resetPassword).setOnClickListener {
            val newPassword =  requireView().findViewById<EditText>(R.id.edtNewPassword).text.toString()
            val retypePassword =  requireView().findViewById<EditText>(R.id.edtRetypePassword).text.toString()
            val otp =  requireView().findViewById<EditText>(R.id.edtOTP).text.toString()

            // verification shows its own toast when it fails, so a rejected tap leaves only a
            // message and sends no request.
            if(verification(newPassword, retypePassword, otp))
                disposable.add(presenter.resetPassword(newPassword, retypePassword, otp))
        }

    }

    override fun onResume() {
        super.onResume()
        if(dialog != null && dialog!!.window != null){
            // For example, a device width of 1080 px gives a window 972 px wide, and the height
            // wraps the content.
            dialog!!.window!!.setLayout((getDeviceWidth() * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun showProgress() {
        // While the button is GONE it cannot be tapped, so no second request can start from it.
        requireView().findViewById<RoundTextView>(R.id.resetPassword).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        requireView().findViewById<RoundTextView>(R.id.resetPassword)?.visibility = View.VISIBLE
    }

    override fun onResponse(response: BaseResponse) {
        activity?.showToast(R.string.password_reset_successfully)
        dismiss()
    }

    override fun onError(error: ErrorResponse?) {
        // A null error or any status other than 422 gets the generic message; 422 reuses the same
        // invalid-code text as the local length check.
        activity?.showToast(if(error != null && error.status_code == 422) R.string.pls_enter_your_valid_code else R.string.something_wrong_error)
    }

    /**
     * The checks run in order and the first failure wins: for ("abc", "abd", "") the mismatch
     * message shows, not the missing-code one. It returns true only when every check passes.
     */
    private fun verification(newPassword: String, retypePassword: String, otp: String): Boolean {
        return when {
            newPassword.isBlank() -> {
                activity?.showToast(R.string.enter_new_password)
                false
            }
            retypePassword.isBlank() -> {
                activity?.showToast(R.string.enter_retype_password)
                false
            }
            // The comparison is exact, so " a" and "a" count as a mismatch even though both pass
            // the blank checks.
            newPassword != retypePassword -> {
                activity?.showToast(R.string.retype_not_match)
                false
            }
            otp.isBlank() -> {
                activity?.showToast(R.string.enter_your_code)
                false
            }
            // Only the character count is checked, so "12ab" passes, while "123" or "12345" is
            // rejected.
            otp.length != 4 -> {
                activity?.showToast(R.string.pls_enter_your_valid_code)
                false
            }
            else -> true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }
}
