/*
 * Starts phone-number verification through Firebase and passes the provider's callbacks back to
 * the caller. A sent code goes to codeSentListener with its verification id and resend token. On
 * failure, invalid-number and network errors show a toast and quota errors are logged, and then
 * the optional failure listener runs. The helper registers itself as the callback object, so
 * nothing arrives before startVerification is called.
 */
package com.dalvivik.gaanapehchana.helper

import android.app.Activity
import android.util.Log
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.showToast
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/**
 * Verification helper facilitates otp verification
 * It acts as a proxy for PhoneAuthProvider.OnVerificationStateChangedCallbacks
 */
class PhoneVerificationHelper (private val activity: Activity,
                               private val verificationFailedListener: (() -> (Unit))?,
                               private val codeSentListener: ((String, PhoneAuthProvider.ForceResendingToken) -> (Unit))):
        PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    companion object {
        private const val TAG = "PhoneVerfication"
    }

    fun startVerification(phoneNumber: String) {
        // The code is requested with a 60-second timeout, and the callbacks are scoped to the
        // given activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, activity, this)
    }

    override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
        // Automatic verification is not acted upon; the code is entered by the user
    }

    override fun onVerificationFailed(e: FirebaseException) {
        // Other exception types get no toast or log, but the failure listener below is still
        // invoked.
        when (e) {
            is FirebaseAuthInvalidCredentialsException ->
                activity.showToast(R.string.pls_enter_valid_number)
            is FirebaseTooManyRequestsException ->
                Log.e(TAG, "Quota exceeded.")
            is FirebaseNetworkException ->
                activity.showToast(R.string.connection_error)
        }

        verificationFailedListener?.invoke()
    }

    override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
        /*
       We have successfully sent otp to the given phone number
       Start verifying it
      */
        codeSentListener.invoke(verificationId, forceResendingToken)
    }
}
