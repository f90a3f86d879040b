/*
 * Robolectric tests of the account flows. They drive the real screens against a server that
 * AppDriver starts before each test and stops after it. The flows covered are email sign-up and
 * sign-in, field checks and server errors, password reset by code, Google sign-in with and without
 * an email, and the Facebook button. Helpers type into fields and tap views by id, then take the
 * intent a screen asked the system to start from AppDriver.nextActivity and start it as the next
 * screen. assertSignedIn checks everything a completed sign-in must leave behind.
 */
package com.dalvivik.gaanapehchana

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.models.request.LoginRequest
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.services.RadioSongIntentService
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.LoginActivity
import com.dalvivik.gaanapehchana.view.SignInActivity
import com.dalvivik.gaanapehchana.view.SignUpActivity
import com.facebook.FacebookActivity
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppDriver.startServer()

    @After
    fun tearDown() = AppDriver.stopServer()

    /**
     * Starts an activity directly through AppDriver, for tests that begin partway through a flow.
     */
    private fun screen(cls: Class<out Activity>) = AppDriver.start(Intent(app, cls))

    /** The login screen's button [id] opens [cls]. */
    private fun fromLogin(id: Int, cls: Class<out Activity>): Activity {
        screen(LoginActivity::class.java).root().tap(id)
        // Waits up to AppDriver's default timeout for the login screen to ask for another
        // activity. A null result throws and fails the test.
        val next = AppDriver.nextActivity()!!
        assertEquals(cls.name, next.component!!.className)
        // Robolectric only records the started intent, so it is built and set up here to become
        // the next screen.
        return AppDriver.start(next)
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.root(): View = window.decorView

    /**
     * Registers an account directly through the API client and blocks until the server answers, so
     * a test can begin with an existing user.
     */
    private fun registered(email: String, password: String) =
            ApiClient.getClient().register(RegisterRequest("Asha Rao", email, password, "M", null, null)).blockingGet()

    /**
     * Runs the main looper until the most recent toast has exactly this text. Returns false after
     * the ten-second default.
     */
    private fun toastShown(text: String) = AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Home was asked for with the task cleared, the user and token are saved, the preferences stored, the token job ran. */
    private fun assertSignedIn(email: String) {
        val home = AppDriver.nextActivity()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // The flags must be exactly these two, so Home replaces the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertEquals(email, SessionManager.getUser(app).email)
        assertNotNull(SessionManager.getToken(app))
        val difficulties = Realm.getDefaultInstance().where(Preference::class.java).equalTo("isDifficulty", true).findAll()
        // All five difficulty levels must be selected, in the order the query returns them.
        assertEquals(listOf("Sa", "Re", "Ga", "Ma", "Pa"), difficulties.filter { it.isSelected }.map { it.labelName })
        // Peeking leaves the start request queued for runStartedServices on the next line.
        assertEquals(RadioSongIntentService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        // The token job works in the background, so started services are run repeatedly until the
        // session records that the token was sent.
        assertTrue(AppDriver.waitUntil { AppDriver.runStartedServices(); SessionManager.isDeviceTokenSend(app) })
    }

    private fun signUp(screen: Activity, first: String, email: String, password: String) = screen.root().run {
        // The last name is fixed, so the saved full name is the given first name followed by it.
        type(R.id.firstName, first); type(R.id.lastName, "Rao"); type(R.id.emailId, email); type(R.id.password, password)
        tap(R.id.signUp)
    }

    private fun signIn(screen: Activity, email: String, password: String) = screen.root().run {
        type(R.id.edtEmailId, email); type(R.id.edtPassword, password); tap(R.id.login)
    }

    @Test
    fun signUpWithEmailSavesTheUserAndOpensHome() {
        signUp(fromLogin(R.id.createAccount, SignUpActivity::class.java), "Asha", "asha@example.com", "secret1")
        assertSignedIn("asha@example.com")
        assertEquals("Asha Rao", SessionManager.getUser(app).fullName)
    }

    @Test
    fun signUpChecksItsFieldsAndShowsTheServersTakenEmailMessage() {
        registered("taken@example.com", "secret1")
        val screen = screen(SignUpActivity::class.java)
        // A first name containing a digit must get the first-name error.
        signUp(screen, "Asha9", "new@example.com", "secret1")
        assertEquals(app.getString(R.string.enter_valid_first_name), screen.findViewById<EditText>(R.id.firstName).error)
        // A five-character password must get the minimum-length error.
        signUp(screen, "Asha", "new@example.com", "abcde")
        assertEquals(app.getString(R.string.password_minimum_error), screen.findViewById<EditText>(R.id.password).error)

        signUp(screen, "Asha", "taken@example.com", "secret1")
        // The expected text is the server's reply rather than a string resource, and no screen may
        // be started after it.
        assertTrue(toastShown("The email has already been taken."))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun signInWithEmailOpensHome() {
        registered("ravi@example.com", "secret1")
        signIn(fromLogin(R.id.emailLogin, SignInActivity::class.java), "ravi@example.com", "secret1")
        assertSignedIn("ravi@example.com")
    }

    @Test
    fun signInSelectsTheAccountsOwnChoicesOverThoseTheDeviceHeld() {
        val user = registered("ravi@example.com", "secret1").data.user
        // Stores on the server that the account chose decade 5 and levels Sa and Re; sign-in must
        // restore exactly these.
        ApiClient.getClient().updateProfile(hashMapOf("user_id" to user.user_id, "decades" to "5", "difficulty" to "Sa,Re")).blockingGet()
        // an earlier account chose every decade and level on this device
        Realm.getDefaultInstance().executeTransaction { realm ->
            (5..11).forEach { realm.insertOrUpdate(Preference().apply { id = it; isSelected = true }) }
            // Level rows take ids 0 to 4, next to the decade rows with ids 5 to 11, and all are
            // marked selected.
            listOf("Sa", "Re", "Ga", "Ma", "Pa").forEachIndexed { i, level ->
                realm.insertOrUpdate(Preference().apply { id = i; labelName = level; isDifficulty = true; isSelected = true })
            }
        }
        signIn(fromLogin(R.id.emailLogin, SignInActivity::class.java), "ravi@example.com", "secret1")
        // Waits until sign-in asks for the next screen before reading the stored choices.
        assertNotNull(AppDriver.nextActivity())
        val chosen = Realm.getDefaultInstance().where(Preference::class.java).equalTo("isSelected", true).findAll()
        // Only the account's choices may stay selected: Sa and Re as ids 0 and 1, plus decade 5.
        // Every other row must have been deselected.
        assertEquals(listOf(0, 1, 5), chosen.map { it.id }.sorted())
    }

    @Test
    fun wrongPasswordShowsInvalidEmailOrPassword() {
        registered("ravi@example.com", "secret1")
        val screen = screen(SignInActivity::class.java)
        signIn(screen, "ravi@example.com", "wrong!")
        assertTrue(toastShown(app.getString(R.string.invalid_email_or_password)))
        // After a failed attempt, the login button must be showing so the user can try again.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.login).visibility)
        assertNull(SessionManager.getUser(app))
    }

    private fun dialogView() = AppDriver.latestDialog()!!.window!!.decorView

    private fun openForgotPassword() {
        screen(SignInActivity::class.java).root().tap(R.id.forgotPassword)
        // Waits until a showing dialog appears before anything is typed into it.
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog() != null })
    }

    private fun forgot(email: String) = dialogView().run { type(R.id.edtEmailId, email); tap(R.id.resetPassword) }

    /** Asks for a code for [email], waits for the reset dialog and reads the code the server sent. */
    private fun codeFor(email: String): String {
        forgot(email)
        // The reset dialog is recognised by its code field, edtOTP.
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog()?.findViewById<View>(R.id.edtOTP) != null })
        // the code the server "mailed": the one it holds
        val server = AppDriver::class.java.getDeclaredField("server").apply { isAccessible = true }.get(AppDriver)!!
        // Reads the server's resetCodes map by reflection. single() fails the test unless exactly
        // one code is waiting, and that key is the code.
        return (server.javaClass.getDeclaredField("resetCodes").apply { isAccessible = true }.get(server) as Map<*, *>).keys.single() as String
    }

    private fun reset(code: String, password: String) = dialogView().run {
        type(R.id.edtNewPassword, password); type(R.id.edtRetypePassword, password); type(R.id.edtOTP, code)
        tap(R.id.resetPassword)
    }

    @Test
    fun forgotPasswordSendsACodeThatResetsThePassword() {
        registered("mina@example.com", "secret1")
        openForgotPassword()
        reset(codeFor("mina@example.com"), "newpass1")
        assertTrue(toastShown(app.getString(R.string.password_reset_successfully)))
        assertNotNull(ApiClient.getClient().login(LoginRequest("mina@example.com", "newpass1")).blockingGet().data.user)
    }

    @Test
    fun unknownEmailAndWrongCodeAreReported() {
        registered("mina@example.com", "secret1")
        openForgotPassword()
        forgot("nobody@example.com")
        assertTrue(toastShown(app.getString(R.string.email_does_not_exist)))

        val code = codeFor("mina@example.com")
        // Picks a code that differs from the real one, whatever the real one is.
        reset(if (code == "0000") "1111" else "0000", "newpass1")
        assertTrue(toastShown(app.getString(R.string.pls_enter_your_valid_code)))
        // A wrong code must leave the dialog open so the user can retry.
        assertTrue(AppDriver.latestDialog()!!.isShowing)
    }

    /** The Google sign-in screen's answer, as it hands it back to the activity that started it. */
    private fun googleAnswers(login: Activity, email: String?) {
        login.root().tap(R.id.googleLogin)
        assertEquals(SignInHubActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
        // Takes the start-for-result request so the answer can be delivered against the same
        // intent.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        // The email field is added to the account JSON only when given, so null builds an account
        // without one.
        val account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"displayName\":\"Meera Iyer\",\"expirationTime\":\"0\"," +
                "\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[]" + (email?.let { ",\"email\":\"$it\"" } ?: "") + "}")
        // The account travels back in the result intent's googleSignInAccount extra.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    @Test
    fun googleSignInRegistersTheAccountAndOpensHome() {
        googleAnswers(screen(LoginActivity::class.java), "meera@example.com")
        assertSignedIn("meera@example.com")
        assertEquals("Meera Iyer", SessionManager.getUser(app).fullName)
    }

    @Test
    fun socialSignInWithoutEmailAsksForItBeforeRegistering() {
        val login = screen(LoginActivity::class.java)
        googleAnswers(login, null)
        // With no email from Google, the app must show a dialog with a done button to ask for one.
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog()?.findViewById<View>(R.id.done) != null })
        val dialog = AppDriver.latestDialog()!!.window!!.decorView
        dialog.type(R.id.edtEmailId, "meera")
        dialog.tap(R.id.done)
        // A text with no address form must get the invalid-email error, and sign-in does not go
        // ahead until a valid one is entered.
        assertEquals(app.getString(R.string.enter_valid_email_address), dialog.findViewById<EditText>(R.id.edtEmailId).error)
        dialog.type(R.id.edtEmailId, "meera@example.com")
        dialog.tap(R.id.done)
        assertSignedIn("meera@example.com")
    }

    @Test
    fun emailAskedForSurvivesTheScreenTurning() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        googleAnswers(controller.get(), null)
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog()?.findViewById<View>(R.id.done) != null })
        // Recreates the activity as a rotation would. The dialog is then looked up again and must
        // still complete the sign-in.
        controller.recreate()
        val dialog = AppDriver.latestDialog()!!.window!!.decorView
        dialog.type(R.id.edtEmailId, "meera@example.com")
        dialog.tap(R.id.done)
        assertSignedIn("meera@example.com")
    }

    @Test
    fun facebookTapOpensFacebooksLoginScreen() {
        // the system installs the SDK's init provider at start, as the manifest asks
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        screen(LoginActivity::class.java).root().tap(R.id.facebookLogin)
        assertEquals(FacebookActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
    }
}
