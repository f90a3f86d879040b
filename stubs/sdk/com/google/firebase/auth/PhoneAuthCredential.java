// Stand-in for Firebase Auth's PhoneAuthCredential (never issued: phone sign-in is not available here).
package com.google.firebase.auth;

public class PhoneAuthCredential {

    private PhoneAuthCredential() {
    }
}
