// Stand-in for Firebase Auth's PhoneAuthProvider: phone sign-in is not available, so every verification fails.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        // The number, timeout and activity are ignored, and the callbacks only ever get
        // onVerificationFailed, posted to the main looper; Firebase instead sends a code or
        // verifies the number.
        new Handler(Looper.getMainLooper()).post(() ->
                callbacks.onVerificationFailed(new FirebaseException("Phone sign-in is not available")));
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        private ForceResendingToken() {
        }
    }
}
