/*
 * Runs the sign-in screen: it checks the typed email and password locally and, when the network is
 * up, passes them to SignInPresenter.login. Results come back through the LoginView callbacks,
 * where showProgress and hideProgress swap the login button for a progress bar. On success it
 * stores the session, starts background work and opens the home screen, and on failure it shows a
 * toast. The value each login call returns is kept in RxDisposable and cleared in onDestroy.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.dialogs.ForgotPasswordDialog
import com.dalvivik.gaanapehchana.interfaces.LoginView
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.models.response.LoginResponse
import com.dalvivik.gaanapehchana.presenter.SignInPresenter
import com.dalvivik.gaanapehchana.rx.RxDisposable
import com.dalvivik.gaanapehchana.services.RadioSongIntentService
import com.dalvivik.gaanapehchana.services.jobs.SendDeviceTokenJob
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.ValidationUtils
import com.dalvivik.gaanapehchana.utility.addFont
import com.dalvivik.gaanapehchana.utility.hideKeyboard
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.utility.startHomeActivity
import kotlinx.android.synthetic.main.activity_sign_in.*

/**
 * Sign In Screen
 *
 */
class SignInActivity : BaseActivity(), LoginView {

    // Built when the activity is constructed, with the activity passed as both arguments, so it is
    // ready before any click reaches startLoginProcess.
    private val signInPresenter = SignInPresenter(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        type.addFont("Futura-Bold.ttf")
        // Runs after setContentView, because the synthetic view references only resolve once the
        // layout is inflated.
        setListener()
    }


    private fun setListener() {
        login.setOnClickListener {
            startLoginProcess()

        }

        forgotPassword.setOnClickListener {
            ForgotPasswordDialog().show(supportFragmentManager, "dialog")
        }

        createAccount.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
            // Finishing here means Back from the sign-up screen does not return to this one.
            finish()
        }

        // A press on the background hides the keyboard on ACTION_DOWN and calls performClick on
        // ACTION_UP, so normal click and accessibility handling still happen. Returning false
        // leaves the event unconsumed.
        rootContainer.setOnTouchListener { view: View, motionEvent: MotionEvent ->

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    hideKeyboard(this@SignInActivity)
                }
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }
            false
        }
    }

    // Checks stop at the first failure, which focuses that field and sets its error. Only one
    // error shows at a time, and the email is checked before the password.
    private fun startLoginProcess() {
        val email = edtEmailId.text.toString()
        val password = edtPassword.text.toString()

        if (!ValidationUtils.isValidEmail(email)) {
            edtEmailId.requestFocus()
            edtEmailId.error = getString(R.string.enter_valid_email_address)
            return
        }
        if (password.isBlank()) {
            edtPassword.requestFocus()
            edtPassword.error = getString(R.string.enter_valid_password)
            return
        }
        // With no network, no request is made and nothing is added to RxDisposable.
        if (isNetworkAvailable()) {
            // The returned value is collected so onDestroy can clear it if the screen closes
            // mid-request.
            RxDisposable.add(signInPresenter.login(email, password))
        } else {
            showToast(R.string.connection_error, Toast.LENGTH_LONG)
        }

    }

    /**
     * show progress while calling network call
     */
    override fun showProgress() {
        login.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    /**
     * hide progress bar
     */
    override fun hideProgress() {
        login.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * on successful network response goto home screen
     */
    override fun onResponse(loginResponse: LoginResponse) {
        // Restores the button first, so it is visible again even if no user is found below.
        hideProgress()
        EventUtils.logGroupClickEvent("Signup", "Success", "Custom Email")
        // Saved before the null checks, so the token is stored even when data or user turns out to
        // be null.
        SessionManager.saveToken(this, loginResponse.data?.token)
        // Only when both data and user are non-null does the user get saved, the background work
        // start and the home screen open. Otherwise the screen stays as it is.
        loginResponse.data?.let {
            it.user?.let {
                SessionManager.saveUser(this, it)
                RadioSongIntentService.startRadioSongIntentService(this)
                // The device-token job is scheduled only while SessionManager reports the token as
                // not yet sent.
                if (!SessionManager.isDeviceTokenSend(this))
                    SendDeviceTokenJob.scheduleTaskForDeviceToken(this)
                startHomeActivity(this)
            }
        }

    }

    /**
     * show error for wrong credentials or any other failure
     */
    override fun onError(error: ErrorResponse?) {
        EventUtils.logGroupClickEvent("Signup", "Failure", "Custom Email")
        hideProgress()
        // Only the exact message "invalid_credentials" gets the specific text. A null error or any
        // other message falls through to the generic one.
        if (error?.message == "invalid_credentials") {
            showToast(getString(R.string.invalid_email_or_password), Toast.LENGTH_LONG)
        } else {
            showToast(getString(R.string.something_wrong_error), Toast.LENGTH_LONG)

        }
    }

    override fun onNetworkError() {
        showToast(getString(R.string.connection_error), Toast.LENGTH_LONG)
    }

    override fun onDestroy() {
        // Clears the collected disposables before the base class teardown runs.
        RxDisposable.clear()
        super.onDestroy()
    }
}
