/*
 * Offers Facebook, Twitter, Google, email sign-in and sign-up choices and turns a successful login
 * into a stored session. Each social button first checks connectivity, then hands off to
 * LoginPresenter; Facebook and Twitter get a fresh client object kept in a field so
 * onActivityResult can forward results to it, while Google results are picked out by RC_SIGN_IN.
 * When the presenter reports a missing email, EmailDialogFragment collects it and sends the
 * request back to register. onResponse saves the token and user, starts the radio song service,
 * schedules the device-token job if needed, and opens the home screen.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle

import com.facebook.CallbackManager
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.dialogs.EmailDialogFragment
import com.dalvivik.gaanapehchana.interfaces.LoginView
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.LoginResponse
import com.dalvivik.gaanapehchana.presenter.LoginPresenter
import com.dalvivik.gaanapehchana.services.RadioSongIntentService
import com.dalvivik.gaanapehchana.services.jobs.SendDeviceTokenJob
import com.dalvivik.gaanapehchana.utility.RC_SIGN_IN
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.utility.startHomeActivity
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), LoginView {

    // The activity is passed as both constructor arguments, and the presenter lives as long as the
    // activity.
    private val loginPresenter = LoginPresenter(this, this)

    // Stays null until the user taps Facebook, so onActivityResult skips it otherwise.
    private var callbackManager: CallbackManager? = null
    private var authClient: TwitterAuthClient? = null

    override fun hideProgress() {
    }

    override fun showProgress() {

    }

    // A dialog restored under the tag "dialog" after recreation gets its listener set again, so
    // its answer still reaches register.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setListener()
        (fragmentManager.findFragmentByTag("dialog") as? EmailDialogFragment)?.listener = { loginPresenter.register(it) }
    }

    private fun setListener() {
        facebookLogin.setOnClickListener { loginWithFacebook() }
        twitterLogin.setOnClickListener { loginWithTwitter() }
        googleLogin.setOnClickListener { loginWithGoogle() }
        emailLogin.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java))
        }
        createAccount.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
    }

    private fun loginWithFacebook() {
        if (isNetworkAvailable()) {
            // A new manager is made per tap and kept in the field, so results reach the same
            // instance the presenter registered.
            callbackManager = CallbackManager.Factory.create()
            loginPresenter.loginWithFacebook(callbackManager)
        } else {
            showToast(R.string.connection_error)
        }
    }

    private fun loginWithTwitter() {
        if (isNetworkAvailable()) {
            authClient = TwitterAuthClient()
            loginPresenter.loginWithTwitter(authClient)
        } else {
            showToast(R.string.connection_error)
        }
    }

    private fun loginWithGoogle() {
        if (isNetworkAvailable()) {
            loginPresenter.loginWithGoogle()
        } else {
            showToast(R.string.connection_error)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go to whichever SDK clients were created; a null field is skipped.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        authClient?.onActivityResult(requestCode, resultCode, data)

        // Any result with request code RC_SIGN_IN is passed on, even when it was cancelled or data is
        // null.
        if (requestCode == RC_SIGN_IN) {
            loginPresenter.handleSignInResult(data)
        }
    }

    override fun onEmailMissing(request: RegisterRequest) {
        // The presenter may answer after the user left, so the dialog is shown only while the
        // activity is still alive.
        if (!isFinishing && isDestroyed.not()) {
            EmailDialogFragment
                    .newInstance(request) {
                        loginPresenter.register(it)
                    }
                    .show(fragmentManager, "dialog")
        }
    }

    override fun onResponse(loginResponse: LoginResponse) {
        SessionManager.saveToken(this, loginResponse.data?.token)
        SessionManager.saveUser(this, loginResponse.data?.user)
        RadioSongIntentService.startRadioSongIntentService(this)

        // The job is scheduled only while the stored flag says the device token has not yet been
        // sent.
        if (SessionManager.isDeviceTokenSend(this).not()) {
            SendDeviceTokenJob.scheduleTaskForDeviceToken(this)
        }
        startHomeActivity(this)
        // Finishing removes the login screen, so back from home does not return here.
        finish()
    }

}
