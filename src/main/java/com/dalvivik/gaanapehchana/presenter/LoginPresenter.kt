/*
 * Turns a Facebook, Twitter or Google sign-in into a RegisterRequest, sends it to the server and
 * reports the outcome through LoginView. Every provider path ends in getSocialMediaInfo, which
 * hands the request to the view when no email came back and otherwise calls register. The type
 * field records which provider succeeded, so onResponse and onError can log the result under that
 * name. Google may take two steps: loginWithGoogle starts the sign-in screen when no account is
 * remembered, and handleSignInResult continues from its result.
 */
package com.dalvivik.gaanapehchana.presenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.interfaces.LoginView
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.LoginResponse
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.MyPreference
import com.dalvivik.gaanapehchana.utility.RC_SIGN_IN
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginPresenter(private val activity: Activity, val view: LoginView) {

    private val TAG = "LoginActivity"
    /**
     * Stays blank until a provider succeeds. It keeps its last value across later calls, so
     * register called directly logs under the previous provider, or logs nothing if none has
     * succeeded.
     */
    private var type = ""

    fun loginWithFacebook(callbackManager: CallbackManager?) {

        // The callback is registered before the login starts so that the login result has a
        // handler. The callbackManager must receive the activity's results for the callback to
        // fire.
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {

                    val request = GraphRequest.newMeRequest(loginResult.accessToken)
                    { json, _ ->
                        type = "Facebook"
                        // optString("email", "") yields "" when the user withholds an email, which
                        // sends the request to onEmailMissing. A null json gives null for every
                        // field.
                        getSocialMediaInfo(
                            json?.optString("name"), json?.optString("email", ""),
                            json?.optString("id"),
                            json?.optJSONObject("picture")?.optJSONObject("data")?.optString("url"),
                            "F"
                        )
                    }
                    val bundle = Bundle()
                    // Limits the Graph response to these fields. picture.type(small) produces the
                    // nested picture.data.url read above.
                    bundle.putString("fields", "id,name,email,picture.type(small)")
                    request.parameters = bundle
                    request.executeAsync()
                }

                override fun onCancel() {
                    Log.d(TAG, "FbLoginError Cancel")
                    EventUtils.logGroupClickEvent("Signup", "Failure", "Facebook")
                }

                override fun onError(exception: FacebookException) {
                    Log.d(TAG, "FbLoginError:$exception")
                    EventUtils.logGroupClickEvent("Signup", "Failure", "Facebook")
                }
            })

        LoginManager.getInstance().logInWithReadPermissions(
            activity, listOf("public_profile", "email")
        )
    }

    fun loginWithTwitter(authClient: TwitterAuthClient?) {

        // The !! throws a NullPointerException if no client is passed.
        authClient!!.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                requestForEmail(result.data)
            }

            override fun failure(e: TwitterException) {
                Log.e(TAG, "TwitterException:$e")
                EventUtils.logGroupClickEvent("Signup", "Failure", "Twitter")
            }
        })
    }

    /**
     * Authorization alone yields a session without an email, so a second request fetches it.
     */
    private fun requestForEmail(session: TwitterSession) {

        val authClient = TwitterAuthClient()
        authClient.requestEmail(session, object : Callback<String>() {
            override fun success(result: Result<String>) {
                type = "Twitter"
                // Twitter supplies no picture here, so profilePic is "" and the numeric session id
                // becomes a string.
                getSocialMediaInfo(session.userName, result.data, "${session.id}", "", "T")
            }

            override fun failure(exception: TwitterException) {
                Log.e(TAG, "TwitterException:$exception")
                EventUtils.logGroupClickEvent("Signup", "Failure", "Twitter")
            }
        })
    }

    fun loginWithGoogle() {
        // A remembered account skips the sign-in screen. A string template of a null photoUrl
        // gives the text "null".
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            type = "Google"
            getSocialMediaInfo(
                account.displayName,
                account.email, account.id, "${account.photoUrl}", "G"
            )

        } else {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
            val mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
            val signInIntent = mGoogleSignInClient.signInIntent
            // Request code RC_SIGN_IN: the activity must hand the matching result to
            // handleSignInResult.
            activity.startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    fun handleSignInResult(data: Intent?) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; its status code
            // is logged below.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
            if (account != null) {
                type = "Google"
                getSocialMediaInfo(
                    account.displayName,
                    account.email, account.id, "${account.photoUrl}", "G"
                )
            }
        } catch (e: ApiException) {
            Log.d(TAG, "signInResult:failed code=" + e.statusCode)
            EventUtils.logGroupClickEvent("Signup", "Failure", "Google")
        }
    }

    /**
     * source is a one-letter provider code: "F", "T" or "G". An email that is null or "" goes to
     * the view, which can complete the request and pass it to register.
     */
    internal fun getSocialMediaInfo(
        fullName: String?, email: String?, id: String?, profilePic: String?, source: String
    ) {
        val request = RegisterRequest(
            fullName, email, null, source,
            id, profilePic
        )
        if (TextUtils.isEmpty(email))
            view.onEmailMissing(request)
        else
            register(request)
    }

    fun register(request: RegisterRequest) {

        // doOnSuccess runs on the main thread after observeOn and saves the user's decades and
        // difficulty before onResponse sees the response.
        ApiClient.getClient().register(request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                MyPreference.onUpdateDecades(activity, it.data.user.myDecades)
                MyPreference.onUpdateDifficulty(activity, it.data.user.myDifficulty)
            }
            .subscribe(
                { onResponse(it) },
                { onError(it) })
    }

    private fun onResponse(response: LoginResponse) {
        // Progress is hidden before the view receives the response.
        if (type.isNotBlank()) EventUtils.logGroupClickEvent("Signup", "Success", type)
        view.hideProgress()
        view.onResponse(response)
    }

    private fun onError(throwable: Throwable) {
        // Network and server failures reach here. The view hides its progress before it receives
        // the error.
        if (type.isNotBlank()) EventUtils.logGroupClickEvent("Signup", "Failure", type)
        view.hideProgress()
        view.onError(throwable)
    }

}
