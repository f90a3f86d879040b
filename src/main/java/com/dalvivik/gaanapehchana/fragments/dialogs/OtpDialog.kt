/*
 * Shows a non-cancelable dialog where the user enters the 4-digit code sent to a phone number, and
 * lets them ask for a new code once a 60-second countdown ends. newInstance packs the country
 * code, number and sent code into the arguments, and onCreate reads them back. onViewCreated wires
 * the buttons, shows the number and starts the countdown. Confirm and resend both clear the shared
 * CompositeDisposable before adding a new presenter call, so only the latest request stays
 * subscribed. The presenter callbacks either invoke listener and dismiss on a verified code, or
 * re-enable the confirm button.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.FloatingActionButton
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.NumberVerifyView
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.models.response.NumberVerifyResponse
import com.dalvivik.gaanapehchana.models.response.VerifyOTPResponse
import com.dalvivik.gaanapehchana.presenter.NumberVerifyPresenter
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.RoundTextView
import com.dalvivik.gaanapehchana.widget.otpview.CodeInput
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import java.util.concurrent.TimeUnit

/*********************** Fragment Init Declaration ***********************/
class OtpDialog : BaseDialogFragment(), NumberVerifyView {

    companion object {

        private const val COUNTRY_CODE = "country_code"

        private const val MOBILE_NUMBER = "mobile_number"

        private const val OTP = "otp"

        /**
         * The listener goes only into the field, not into the arguments bundle, so it does not
         * survive recreation by itself.
         */
        fun newInstance(
            country_code: String,
            mobile_number: String,
            otp: String,
            listener: (() -> Unit)?
        ): OtpDialog {
            val dialog = OtpDialog()
            val bundle = Bundle()
            bundle.putString(COUNTRY_CODE, country_code)
            bundle.putString(MOBILE_NUMBER, mobile_number)
            bundle.putString(OTP, otp)
            dialog.arguments = bundle
            dialog.listener = listener
            return dialog
        }

    }

    /*********************** Fragment Variable Declaration ***********************/
    private val presenter = NumberVerifyPresenter(this)

    // Set again by the profile when the system recreates this dialog.
    var listener: (() -> Unit)? = null

    private var countryCode: String = ""

    private var mobileNumber: String = ""

    private var sendOTP: String = ""

    private val disposable = CompositeDisposable()

    private var counter: OtpDialog.Counter? = null

    /*********************** Fragment Inherited Method Declaration ***********************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this off, back presses and outside touches do not close the dialog; it closes
        // through the close button or after a verified code.
        this.isCancelable = false
        arguments?.let {
            this.countryCode = it.getString(COUNTRY_CODE)
            this.mobileNumber = it.getString(MOBILE_NUMBER)
            this.sendOTP = it.getString(OTP)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_number_verfication_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListener()
        setResource()
        // setResource has already disabled resend, and the countdown keeps it disabled for the
        // first 60 seconds.
        startCounter()
    }

    override fun onResume() {
        super.onResume()
        // The transparent window background lets the layout's own shape show, and the layout call
        // stretches the dialog to full width.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Both steps keep the timer ticks and presenter callbacks, which all call requireView,
        // from running after the dialog is gone, when requireView would throw.
        stopCounter()
        disposable.clear()
        super.onDismiss(dialog)
    }

    override fun onDestroy() {
        // Covers destruction that happens without a dismiss.
        disposable.clear()
        super.onDestroy()
    }

    /*********************** Presenter Callback Methods ***********************/
    override fun onResponse(response: NumberVerifyResponse) {
        // The new code goes to the phone by SMS only; the server checks the one entered.
    }

    override fun onResponse(response: VerifyOTPResponse) {
        activity?.showToast(response.message)
        // Only the string "1" counts as verified; any other value clears the code boxes and
        // re-enables confirm for another try.
        if (response.verified == "1") {
            listener?.invoke()
            dismiss()
        } else {
            requireView().findViewById<CodeInput>(R.id.otp).clear()
            requireView().findViewById<RoundTextView>(R.id.confirm).isEnabled = true
            requireView().findViewById<RoundTextView>(R.id.confirm).alpha = 1f
        }
    }

    override fun onNetworkError() {
        activity?.showToast(R.string.connection_error)
        // Undoes the disabled, dimmed state set when the request was sent.
        requireView().findViewById<RoundTextView>(R.id.confirm).isEnabled = true
        requireView().findViewById<RoundTextView>(R.id.confirm).alpha = 1f
    }

    override fun onError(response: ErrorResponse?) {
        // Runs the default error handling from NumberVerifyView, then restores the confirm button.
        super<NumberVerifyView>.onError(response)
        requireView().findViewById<RoundTextView>(R.id.confirm).isEnabled = true
        requireView().findViewById<RoundTextView>(R.id.confirm).alpha = 1f
    }

    /**
     * Left empty; the dimmed, disabled confirm button is the only busy sign here.
     */
    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    /*********************** Fragment Method Declaration ***********************/
    private fun setListener() {
        requireView().findViewById<RoundTextView>(R.id.confirm).setOnClickListener { verifyPhoneNumberWithCode() }
        requireView().findViewById<TextView>(R.id.resendOTP).setOnClickListener { resendVerificationCode() }
        requireView().findViewById<FloatingActionButton>(R.id.fabClose).setOnClickListener { dismiss() }
    }

    private fun setResource() {
        // For country code "+1" and number "5550100", the label reads the sent_to text, a space,
        // then "+15550100", with no space between code and number.
        val string = getString(R.string.sent_to) + " " + countryCode + mobileNumber
        requireView().findViewById<TextView>(R.id.number).text = string
        requireView().findViewById<TextView>(R.id.resendOTP).isEnabled = false
        requireView().findViewById<TextView>(R.id.resendOTP).alpha = .2f
        requireView().findViewById<CodeInput>(R.id.otp).inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun verifyPhoneNumberWithCode() {
        // filterNotNull drops null entries, so a partly filled box gives a shorter code that the
        // length check below rejects.
        val list = requireView().findViewById<CodeInput>(R.id.otp)?.code?.filterNotNull()
        if (list.isNullOrEmpty()) {
            activity?.showToast("Please Enter 4 Digit OTP Number.")
            return
        }

        val s = StringBuilder()
        list.forEach { s.append(it) }
        val code = s.toString()
        // For example, three entered digits give length 3 and only a toast. The network check runs
        // only once the length is right.
        if (code.length != 4) {
            activity?.showToast("Please Enter 4 Digit OTP Number.")
            return
        } else if (!requireActivity().isNetworkAvailable()) {
            activity?.showToast(R.string.connection_error)
            return
        }
        // Disabling confirm blocks a second submit while the request runs; every presenter
        // callback except a verified result turns it back on.
        requireView().findViewById<RoundTextView>(R.id.confirm).isEnabled = false
        requireView().findViewById<RoundTextView>(R.id.confirm).alpha = .5f
        // Cancels any verify or resend call still in flight, so its late response cannot reach the
        // callbacks.
        disposable.clear()
        disposable.add(presenter.verifyOTP(userId, mobileNumber, code, sendOTP))
    }

    private fun resendVerificationCode() {
        if (!requireActivity().isNetworkAvailable()) {
            activity?.showToast(R.string.connection_error)
            return
        }
        // Resend becomes clickable only in the previous Counter's onFinish, so the old timer has
        // already run out when a new one replaces it here.
        startCounter()
        disposable.clear()
        // The answer arrives in onResponse(NumberVerifyResponse), which ignores it.
        disposable.add(presenter.verifyNumber(userId, mobileNumber, countryCode))
    }

    private fun startCounter() {
        // Building a Counter disables resend through its init block.
        counter = Counter()
        counter?.start()
    }

    private fun stopCounter() {
        counter?.cancel()
        counter = null
    }

    /*********************** Other Class Declaration ***********************/
    private inner class Counter : CountDownTimer(60 * 1000.toLong(), 1000) {

        init {
            requireView().findViewById<TextView>(R.id.resendOTP).isEnabled = false
            requireView().findViewById<TextView>(R.id.resendOTP).alpha = .2f
        }

        /**
         * Minutes plus the remaining seconds, both truncated: 59_400 ms gives 0 minutes and 59
         * seconds, shown as "00:59".
         */
        override fun onTick(millisUntilFinished: Long) {
            requireView().findViewById<TextView>(R.id.optTimer).text = String.format(
                Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
            )
        }

        /**
         * When the countdown ends, the timer text is reset and resend becomes clickable again.
         */
        override fun onFinish() {
            requireView().findViewById<TextView>(R.id.optTimer).setText(R.string._00)
            requireView().findViewById<TextView>(R.id.resendOTP).isEnabled = true
            requireView().findViewById<TextView>(R.id.resendOTP).alpha = 1f
        }

    }

    /*********************** Fragment Variable Declaration ***********************/
    private val userId: String
            by lazy {
                // Read from the session on first use and kept afterwards; with no stored user or
                // no activity it becomes an empty string.
                SessionManager.getUser(activity)?.user_id ?: ""
            }

}
