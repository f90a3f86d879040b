/*
 * Runs the sign-up screen, which validates first name, last name, email and password in a fixed
 * order and then sends a RegisterRequest through LoginPresenter.register. Results return through
 * the LoginView callbacks. On success it saves the token and user, starts background work and
 * opens the home screen. On failure it parses the throwable into an ErrorResponse and shows either
 * the server's "email" message from a 400 response or a generic text. Touching the background
 * hides the keyboard, as on the sign-in screen.
 */
package com.dalvivik.gaanapehchana.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.LoginView
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.models.response.LoginResponse
import com.dalvivik.gaanapehchana.presenter.LoginPresenter
import com.dalvivik.gaanapehchana.services.RadioSongIntentService
import com.dalvivik.gaanapehchana.services.jobs.SendDeviceTokenJob
import com.dalvivik.gaanapehchana.utility.ErrorUtils
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.ValidationUtils
import com.dalvivik.gaanapehchana.utility.addFont
import com.dalvivik.gaanapehchana.utility.hideKeyboard
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.utility.startHomeActivity
import kotlinx.android.synthetic.main.activity_sign_up.*
import org.json.JSONObject

/**
 * Sign Up screen to sign up user with email id
 *
 */
class SignUpActivity : BaseActivity(), LoginView {

    /**
     * Created with the activity as both arguments. Its register call is started from the signUp
     * click listener.
     */
    private val loginPresenter = LoginPresenter(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        type.addFont("Futura-Bold.ttf")
        setListener()
    }

    /**
     * set listener on view and also handle event
     */
    private fun setListener() {
        signIn.setOnClickListener {
            val intent = Intent()
            // NEW_TASK together with CLEAR_TASK clears the existing task when LoginActivity
            // starts. Finishing this activity as well means no sign-up screen is left behind.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.setClass(this@SignUpActivity, LoginActivity::class.java)
            // Android returns a result only for request codes of 0 or more, so -1 makes this
            // behave like a plain startActivity.
            startActivityForResult(intent, -1)
            finish()
        }

        signUp.setOnClickListener {
            // These locals shadow the views of the same name, so inside this lambda the names are
            // strings. That is why checkValidation reaches the views through this.
            val firstName = firstName.text.toString()
            val lastName = lastName.text.toString()
            val email = emailId.text.toString()
            val password = password.text.toString()
            if (checkValidation(firstName, lastName, email, password)) {
                // Progress is shown here, before the request is sent, and only once validation has
                // passed.
                showProgress()
                // The full name is the two parts joined by one space, so "First" and "Last" become
                // "First Last". "M" and the two nulls are always sent as fixed values.
                loginPresenter.register(RegisterRequest("$firstName $lastName", email, password, "M", null, null))
            }

        }

        // ACTION_DOWN hides the keyboard and ACTION_UP calls performClick. Returning false leaves
        // the touch unconsumed.
        rootContainer.setOnTouchListener { view: View, motionEvent: MotionEvent ->

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    hideKeyboard(this@SignUpActivity)
                }
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }
            false
        }
    }

    /**
     * check validation of input field
     */
    private fun checkValidation(firstName: String, lastName: String, email: String, password: String): Boolean {
        // The first failing check focuses its field, sets its error and returns false, so later
        // fields are not checked.
        if (!ValidationUtils.isValidName(firstName)) {
            this.firstName.requestFocus()
            this.firstName.error = getString(R.string.enter_valid_first_name)
            return false
        }

        if (!ValidationUtils.isValidName(lastName)) {
            this.lastName.requestFocus()
            this.lastName.error = getString(R.string.enter_valid_last_name)
            return false
        }

        if (!ValidationUtils.isValidEmail(email)) {
            this.emailId.requestFocus()
            this.emailId.error = getString(R.string.enter_valid_email_address)
            return false
        }
        // The blank check runs before the length check. Six spaces fail as blank, "abc" fails the
        // minimum of 6, and "abcdef" passes.
        if (password.isBlank()) {
            this.password.requestFocus()
            this.password.error = getString(R.string.enter_valid_password)
            return false
        }

        if (password.length < 6) {
            this.password.requestFocus()
            this.password.error = getString(R.string.password_minimum_error)
            return false
        }

        // True only when all five checks pass.
        return true
    }

    /**
     * hide submit button and show progressbar
     */
    override fun showProgress() {
        signUp.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    /**
     * show submit button and hide progressbar
     */
    override fun hideProgress() {
        progressBar.visibility = View.GONE
        signUp.visibility = View.VISIBLE
    }

    /**
     * handle network response and send to home screen on successful network response
     */
    override fun onResponse(loginResponse: LoginResponse) {
        // The token and user are passed on exactly as received, with no null checks, before the
        // home screen opens.
        EventUtils.logGroupClickEvent("Signup", "Success", "Custom Email")
        SessionManager.saveToken(this, loginResponse.data?.token)
        SessionManager.saveUser(this, loginResponse.data?.user)
        RadioSongIntentService.startRadioSongIntentService(this)
        // The device-token job is scheduled only while SessionManager reports the token as not yet
        // sent.
        if (!SessionManager.isDeviceTokenSend(this))
            SendDeviceTokenJob.scheduleTaskForDeviceToken(this)
        startHomeActivity(this)
    }

    /**
     * show error
     */
    override fun onError(throwable: Throwable) {
        EventUtils.logGroupClickEvent("Signup", "Failure", "Custom Email")
        // Turns the throwable into an ErrorResponse, which may be null.
        val errorResponse = ErrorUtils.parseErrorResponse(throwable)
        // Any case where extractEmailMessage returns null falls back to the generic error text.
        val errorMessage = extractEmailMessage(errorResponse) ?: getString(R.string.something_wrong_error)
        showToast(errorMessage)
    }

    /**
     * read the "email" error of a 400 response and strip its two leading and trailing characters
     */
    private fun extractEmailMessage(response: ErrorResponse?): String? {
        // A null response fails this check too, since null is not equal to 400. Only 400 responses
        // with a non-blank message go on.
        if (response?.status_code != 400) return null
        if (response.message.isNullOrBlank()) return null
        val jsonObject: JSONObject
        var message: String? = null
        try {
            // The message must parse as a JSON object, or the catch returns null. optString
            // returns null when there is no "email" key.
            jsonObject = JSONObject(response.message)
            message = jsonObject.optString("email", null)
        } catch (e: Exception) {
            Log.d("error", ":$e")
            return null
        }

        try {
            // Drops two characters from each end, so "abcdef" becomes "cd" and a 4-character
            // message becomes empty. A null or blank value is returned unchanged.
            return if (!message.isNullOrBlank()) {
                message.substring(2, message.length - 2)
            } else {
                message
            }

        } catch (e: Exception) {
            // A non-blank message of 1 to 3 characters gives an invalid substring range. It is
            // caught here, and the untrimmed message is returned below.
            Log.d("error", ":$e")

        }
        return message
    }
}
