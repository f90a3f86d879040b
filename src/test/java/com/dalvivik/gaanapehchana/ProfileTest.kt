/*
 * Robolectric tests that drive the home screen's profile tab and the screens opened from it
 * against a test server controlled through AppDriver, then check the results in the session, on
 * the server, in Firebase and in the UI. signIn registers a user on the server and stores it in
 * SessionManager before any screen opens, so each test starts signed in. tab, tap and fragment
 * open screens and wait for the tagged fragment to become visible. askForOtp, smsCode and
 * enterCode run the OTP dialog, reading the code from the server's otps map by reflection.
 * tearDown calls AppDriver.stopServer after every test.
 */
package com.dalvivik.gaanapehchana

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.fragments.dialogs.OtpDialog
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.request.LoginRequest
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.LoginActivity
import com.dalvivik.gaanapehchana.widget.otpview.CodeInput
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.facebook.internal.FacebookInitProvider
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The Robolectric application, used as the context for SessionManager, string resources,
     * permission grants and system services.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set on the first call to tab, or set directly by a test that builds its own activity
     * controller. It is reassigned after recreate so later lookups use the new activity.
     */
    private lateinit var home: HomeActivity

    @After
    fun tearDown() = AppDriver.stopServer()

    /**
     * Starts the server, then registers the user and saves the returned User in the session. The
     * register call goes through ApiClient, so the server has to be started first. The default
     * password "secret1" is the one the password tests later treat as the old password.
     */
    private fun signIn(email: String, password: String = "secret1"): User {
        AppDriver.startServer()
        val user = ApiClient.getClient().register(RegisterRequest("Asha Rao", email, password, "M", null, null)).blockingGet().data.user
        SessionManager.saveUser(app, user)
        return user
    }

    /**
     * Logs in again to read the user as the server now holds it. A test checks that a change was
     * saved on the server this way, not through the session.
     */
    private fun serverUser(email: String, password: String = "secret1") =
            ApiClient.getClient().login(LoginRequest(email, password)).blockingGet().data.user

    /**
     * Returns a fragment only if it is visible. A fragment left behind with the same tag by
     * another tab or screen does not count as open.
     */
    private fun fragment(tag: String): Fragment? = home.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isVisible }

    /** Opens the tab [item] from the home screen and returns the view of the fragment tagged [tag]. */
    private fun tab(item: Int, tag: String): View {
        // Starts HomeActivity only when no test has set home. This lets the screen-turning test
        // supply its own controller's activity.
        if (!::home.isInitialized) home = AppDriver.start(Intent(app, HomeActivity::class.java)) as HomeActivity
        home.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = item
        // Selecting the navigation item switches fragments asynchronously, so the test polls for
        // the tagged fragment instead of reading it at once.
        assertTrue(AppDriver.waitUntil { fragment(tag) != null })
        return fragment(tag)!!.view!!
    }

    private fun profile() = tab(R.id.actionProfile, "ProfileFragment")

    /**
     * Clicks the view with this id inside root, then waits for the tagged fragment. This is how
     * the settings, contact and about screens are reached from the profile.
     */
    private fun tap(root: View, id: Int, tag: String): View {
        root.findViewById<View>(id).performClick()
        assertTrue(AppDriver.waitUntil { fragment(tag) != null })
        return fragment(tag)!!.view!!
    }

    private fun text(root: View, id: Int, value: String) = root.findViewById<EditText>(id).setText(value)

    /**
     * Returns null when the field shows no error. Compared with an expected string, null fails the
     * assertion.
     */
    private fun error(root: View, id: Int) = root.findViewById<EditText>(id).error?.toString()

    private fun waitForToast(text: String) = assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == text })

    /** Country India (+91) and [mobile] entered, then Verify tapped: the OTP dialog the server's code opens. */
    private fun askForOtp(profile: View, mobile: String): OtpDialog {
        // The first click on infoView opens the editable section, which the spinner and mobile
        // field need. Spinner position 1 is India, and the wait on "+91" holds off typing until
        // the code label has been updated.
        profile.findViewById<View>(R.id.infoView).performClick()
        profile.findViewById<Spinner>(R.id.countrySpinner).setSelection(1)
        AppDriver.waitUntil { profile.findViewById<TextView>(R.id.countryCode).text.toString() == "+91" }
        text(profile, R.id.edtMobileNo, mobile)
        profile.findViewById<View>(R.id.verifyNumber).performClick()
        // The OTP dialog is looked up in the framework fragmentManager under the tag "dialog", not
        // in the support manager that fragment() uses.
        assertTrue(AppDriver.waitUntil { home.fragmentManager.findFragmentByTag("dialog") != null })
        return home.fragmentManager.findFragmentByTag("dialog") as OtpDialog
    }

    /** The code the server sent to the phone by SMS: the one it holds for [mobile]. */
    private fun smsCode(mobile: String): String? {
        // Reads the private "server" field of AppDriver and then its "otps" map by reflection.
        // This is the only way the test gets the code that was sent.
        val server = AppDriver::class.java.getDeclaredField("server").apply { isAccessible = true }.get(AppDriver)!!
        val otps = server.javaClass.getDeclaredField("otps").apply { isAccessible = true }.get(server) as Map<*, *>
        // Keys end in "|" plus the number, so a lookup for "9876543210" matches only that number's
        // entry. singleOrNull returns null when there is no entry or more than one, and the
        // callers' !! then fails.
        return otps.entries.singleOrNull { (it.key as String).endsWith("|$mobile") }?.value as String?
    }

    private fun enterCode(dialog: OtpDialog, code: String) {
        val input = dialog.view!!.findViewById<CodeInput>(R.id.otp)
        // Each character becomes a key press from KEYCODE_0 plus its digit value. For example, '7'
        // - '0' = 7 gives KEYCODE_7, because the digit key codes are consecutive. The code must
        // contain digits only.
        code.forEach { input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        dialog.view!!.findViewById<View>(R.id.confirm).performClick()
    }

    /**
     * Reads the "name" child of the user's weekly TMK score node once. The sentinel "unread" marks
     * that no answer has arrived yet. A null value from Firebase still ends the wait, because null
     * != "unread".
     */
    private fun firebaseName(userId: String): Any? {
        var name: Any? = "unread"
        FirebaseNodeRef.getWeeklyTMKScoreRef(userId).child("name").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) { name = snapshot?.value }
            override fun onCancelled(error: DatabaseError?) {}
        })
        AppDriver.waitUntil { name != "unread" }
        return name
    }

    @Test
    fun editedNameAndCountryAreSavedOnTheServerAndOnTheLeaderboardEntries() {
        val user = signIn("edit@example.com")
        // Seeds a lifetime master entry under the old name before the profile is edited.
        FirebaseNodeRef.getLifetimeMasterRef(user.user_id).setValue(mapOf("name" to "Asha Rao", "score" to 10))
        val profile = profile()
        assertEquals("Asha Rao", profile.findViewById<EditText>(R.id.edtName).text.toString())
        profile.findViewById<View>(R.id.infoView).performClick()
        text(profile, R.id.edtName, "Asha R")
        // Spinner position 2 is the country that the server later reports as "Australia".
        profile.findViewById<Spinner>(R.id.countrySpinner).setSelection(2)
        // The second click on infoView closes the section and saves it. The session's fullName is
        // polled because the save completes asynchronously.
        profile.findViewById<View>(R.id.infoView).performClick()
        assertTrue(AppDriver.waitUntil { SessionManager.getUser(app).fullName == "Asha R" })
        assertEquals(View.GONE, profile.findViewById<View>(R.id.innerInfoView).visibility)
        assertEquals("Australia", serverUser("edit@example.com").country)
        assertEquals("Asha R", firebaseName(user.user_id))
    }

    @Test
    fun anEmptyNameAndAnUnverifiedNewNumberAreRefused() {
        signIn("refuse@example.com")
        val profile = profile()
        profile.findViewById<View>(R.id.infoView).performClick()
        // A name of only a space is refused, so the name is evidently trimmed before it is checked
        // for emptiness.
        text(profile, R.id.edtName, " ")
        profile.findViewById<View>(R.id.infoView).performClick()
        assertEquals(app.getString(R.string.pls_enter_your_name), error(profile, R.id.edtName))

        text(profile, R.id.edtName, "Asha R")
        profile.findViewById<Spinner>(R.id.countrySpinner).setSelection(1)
        text(profile, R.id.edtMobileNo, "9876543210")
        // Runs pending main-looper work so the Verify button's visibility reflects the newly typed
        // number.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.verifyNumber).visibility)
        // A new number that has not been verified blocks the save. The section stays open, and the
        // server keeps the name from registration even though the name was changed to a valid one.
        profile.findViewById<View>(R.id.infoView).performClick()
        waitForToast(app.getString(R.string.Pls_verify_number))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.innerInfoView).visibility)
        assertEquals("Asha Rao", serverUser("refuse@example.com").fullName)
    }

    @Test
    fun numberVerifiedWithTheServersOtpIsSavedWithTheProfile() {
        signIn("verify@example.com")
        val profile = profile()
        val dialog = askForOtp(profile, "9876543210")
        // The dialog shows the country code joined to the number, "+91" + "9876543210".
        assertEquals(app.getString(R.string.sent_to) + " +919876543210", dialog.view!!.findViewById<TextView>(R.id.number).text)
        // the code goes to the phone alone: the app is not handed it
        assertEquals("", dialog.arguments.getString("otp"))
        // Enters the code the server holds for the number. The dialog closing, Verify hiding and
        // the server's isMobileVerified becoming "1" show that it was accepted.
        enterCode(dialog, smsCode("9876543210")!!)
        assertTrue(AppDriver.waitUntil { !dialog.isAdded })
        assertEquals(View.GONE, profile.findViewById<View>(R.id.verifyNumber).visibility)
        profile.findViewById<View>(R.id.infoView).performClick()
        assertTrue(AppDriver.waitUntil { SessionManager.getUser(app).mobileNumber == "9876543210" })
        assertEquals("1", serverUser("verify@example.com").isMobileVerified)
    }

    @Test
    fun aWrongOtpIsRefusedAndTheCodeResentAfterTheWaitVerifies() {
        signIn("resend@example.com")
        val dialog = askForOtp(profile(), "9123456780")
        val sent = smsCode("9123456780")!!
        // Chooses a code that cannot match: "2222" if the server sent "1111", otherwise "1111".
        enterCode(dialog, if (sent == "1111") "2222" else "1111")
        waitForToast("Invalid OTP")
        assertTrue(dialog.isAdded)
        // After a rejected code, all four positions of the input are cleared back to null.
        assertEquals(listOf<Char?>(null, null, null, null), dialog.view!!.findViewById<CodeInput>(R.id.otp).code)

        val resend = dialog.view!!.findViewById<TextView>(R.id.resendOTP)
        assertFalse(resend.isEnabled)
        // Resend is disabled until a wait runs out. Advancing the main looper clock by 61 seconds
        // passes that wait and enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled)
        resend.performClick()
        // The server's stored code changes when the resend request arrives. Polling on a value
        // different from the first code confirms that a new code was issued.
        assertTrue(AppDriver.waitUntil { smsCode("9123456780") != sent })
        // As with the first send, the dialog's sendOTP field holds no code after a resend.
        assertEquals("", OtpDialog::class.java.getDeclaredField("sendOTP").apply { isAccessible = true }.get(dialog))
        enterCode(dialog, smsCode("9123456780")!!)
        assertTrue(AppDriver.waitUntil { !dialog.isAdded })
        assertEquals("1", serverUser("resend@example.com").isMobileVerified)
    }

    @Test
    fun aFailedRequestLeavesConfirmAndVerifyForAnotherTry() {
        signIn("retry@example.com")
        val profile = profile()
        val dialog = askForOtp(profile, "9876543210")
        // Starting the server again loses the user and the code, so confirming "1234" fails. The
        // test waits for Confirm to come back enabled and fully opaque.
        AppDriver.startServer() // a restarted server has forgotten the user and the code
        enterCode(dialog, "1234")
        val confirm = dialog.view!!.findViewById<View>(R.id.confirm)
        assertTrue(AppDriver.waitUntil { confirm.isEnabled && confirm.alpha == 1f })
        dialog.view!!.findViewById<View>(R.id.fabClose).performClick()

        // With the server stopped, tapping Verify produces the connection-error toast. Verify
        // stays visible and the progress bar is hidden, so the user can try again.
        AppDriver.stopServer()
        profile.findViewById<View>(R.id.verifyNumber).performClick()
        waitForToast(app.getString(R.string.connection_error))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.verifyNumber).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aNumberIsVerifiedAcrossTheScreenTurning() {
        signIn("turn@example.com")
        // Builds the activity through a controller so it can be recreated, and assigns home before
        // profile() so tab() does not start a second activity.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        home = controller.get()
        askForOtp(profile(), "9876543210")
        controller.recreate()
        home = controller.get()
        // the profile tab stays open, its view made for the new screen
        val profile = fragment("ProfileFragment")!!.view!!
        // Identity check: the profile view was inflated against the recreated activity, not the
        // one that was destroyed.
        assertTrue(profile.context === home)
        // The OTP dialog is restored under the same tag after recreation, and it still accepts the
        // server's code.
        val dialog = home.fragmentManager.findFragmentByTag("dialog") as OtpDialog
        enterCode(dialog, smsCode("9876543210")!!)
        assertTrue(AppDriver.waitUntil { !dialog.isAdded })
        assertEquals(View.GONE, profile.findViewById<View>(R.id.verifyNumber).visibility)
    }

    @Test
    fun passwordChangedOnTheServerWithTheOldOne() {
        signIn("password@example.com")
        val profile = profile()
        profile.findViewById<View>(R.id.passwordView).performClick()
        text(profile, R.id.edtOldPassword, "secret1")
        text(profile, R.id.edtNewPassword, "newpass1")
        text(profile, R.id.edtRetypePassword, "newpass1")
        profile.findViewById<View>(R.id.passwordView).performClick()
        // Success is shown in a dialog, not a toast, so the test reads the texts under the latest
        // dialog's decor view.
        assertTrue(AppDriver.waitUntil { AppDriver.texts(AppDriver.latestDialog()?.window?.decorView).contains("Password has been changed successfully") })
        assertEquals("", profile.findViewById<EditText>(R.id.edtNewPassword).text.toString())
        // Logging in with "newpass1" proves the server holds the new password.
        assertEquals("Asha Rao", serverUser("password@example.com", "newpass1").fullName)
    }

    @Test
    fun passwordRulesAndAWrongOldPasswordAreRefused() {
        signIn("wrongold@example.com")
        val profile = profile()
        profile.findViewById<View>(R.id.passwordView).performClick()
        // The checks run in the order new-password length, then retype match, then old password
        // present. Each click fixes one field and exposes the next error.
        text(profile, R.id.edtNewPassword, "short")
        profile.findViewById<View>(R.id.passwordView).performClick()
        assertEquals(app.getString(R.string.password_minimum_error), error(profile, R.id.edtNewPassword))
        text(profile, R.id.edtNewPassword, "newpass1")
        text(profile, R.id.edtRetypePassword, "newpass2")
        profile.findViewById<View>(R.id.passwordView).performClick()
        assertEquals(app.getString(R.string.retype_not_match), error(profile, R.id.edtRetypePassword))
        text(profile, R.id.edtRetypePassword, "newpass1")
        profile.findViewById<View>(R.id.passwordView).performClick()
        assertEquals(app.getString(R.string.enter_old_password), error(profile, R.id.edtOldPassword))
        text(profile, R.id.edtOldPassword, "secret9")
        profile.findViewById<View>(R.id.passwordView).performClick()
        // the server's own message
        waitForToast("Old password is incorrect")
        assertEquals("Asha Rao", serverUser("wrongold@example.com").fullName)
    }

    @Test
    fun pickedPictureIsUploadedAndItsServerUrlSaved() {
        signIn("picture@example.com")
        // Called before the profile screen opens and the picture is picked.
        AppDriver.forgetFileProviderRoots()
        val profile = profile()
        profile.findViewById<View>(R.id.editIcon).performClick()
        // the camera permission is asked for; the user allows it
        val ask = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission result is delivered by hand with PERMISSION_GRANTED. The chooser intent
        // is started only after this call.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val image = File(app.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)) }
        // Answers the chooser with RESULT_OK and a file URI for the image written above.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(AppDriver.waitUntil { SessionManager.getUser(app).pic.startsWith(ConstantsFlavor.BASE_URL) })
        waitForToast(app.getString(R.string.profile_pic_updated))
        // Downloading the saved server URL returns the same bytes as the local file, so the upload
        // was stored unchanged.
        assertTrue(image.readBytes().contentEquals(URL(SessionManager.getUser(app).pic).readBytes()))
    }

    @Test
    fun aChangedSwitchIsSavedAndSentByTheSettingsJob() {
        signIn("settings@example.com")
        val settings = tap(profile(), R.id.settingIcon, "SettingsFragment")
        // The version label is the app_version string, a space, then the package's versionName.
        assertEquals(app.getString(R.string.app_version) + " " + app.packageManager.getPackageInfo(app.packageName, 0).versionName,
                settings.findViewById<TextView>(R.id.appVersion).text.toString())
        val push = settings.findViewById<CompoundButton>(R.id.swPushBlog)
        assertTrue(push.isChecked)
        assertFalse(settings.findViewById<CompoundButton>(R.id.swSMSBlog).isChecked)
        push.performClick()
        // The switch updates the session at once, while the server is updated later by a job.
        assertEquals(0, SessionManager.getUser(app).notificationSettings.blog.push)
        // Advances the clock by 10 seconds so the delayed settings job can start. The started
        // services are run again on each poll until the server reports push = 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(AppDriver.waitUntil { AppDriver.runStartedServices(); serverUser("settings@example.com").notificationSettings.blog.push == 0 })
        // Only the push flag changed; the blog email flag stays 1.
        assertEquals(1, serverUser("settings@example.com").notificationSettings.blog.email)
    }

    @Test
    fun smsNeedsAMobileNumberThatIsVerified() {
        signIn("sms@example.com")
        var settings = tap(profile(), R.id.settingIcon, "SettingsFragment")
        settings.findViewById<View>(R.id.swSMSTMK).performClick()
        waitForToast(app.getString(R.string.pls_update_mobile_number))
        assertFalse(settings.findViewById<CompoundButton>(R.id.swSMSTMK).isChecked)

        // Mutates the stored user in place with apply, giving it a number with isMobileVerified
        // "0", and saves it back.
        SessionManager.saveUser(app, SessionManager.getUser(app).apply { mobileNumber = "9876543210"; isMobileVerified = "0" })
        // Going back and reopening settings makes the screen read the updated session before the
        // SMS switch is tried again.
        settings.findViewById<View>(R.id.backIcon).performClick()
        settings = tap(fragment("ProfileFragment")!!.view!!, R.id.settingIcon, "SettingsFragment")
        settings.findViewById<View>(R.id.swSMSTMK).performClick()
        waitForToast(app.getString(R.string.pls_verify_mobile_number))
        assertFalse(settings.findViewById<CompoundButton>(R.id.swSMSTMK).isChecked)
        // The refused SMS switch leaves tmk_game.sms at 0 in the session.
        assertEquals(0, SessionManager.getUser(app).notificationSettings.tmk_game.sms)
    }

    @Test
    fun contactFormIsValidatedSentAndCleared() {
        signIn("contact@example.com")
        val form = tap(tap(profile(), R.id.settingIcon, "SettingsFragment"), R.id.callIcon, "ContactUsFragment")
        // The name and email are prefilled from the session and stay filled after submit, while
        // subject and message are cleared.
        assertEquals("Asha Rao", form.findViewById<EditText>(R.id.userName).text.toString())
        assertEquals("contact@example.com", form.findViewById<EditText>(R.id.userEmail).text.toString())
        text(form, R.id.subject, "Hello")
        form.findViewById<View>(R.id.submit).performClick()
        assertEquals(app.getString(R.string.pls_enter_your_msg), error(form, R.id.message))
        text(form, R.id.message, "Love the game")
        form.findViewById<View>(R.id.submit).performClick()
        waitForToast("Thank you for contacting us. We will get back to you soon.")
        assertEquals("", form.findViewById<EditText>(R.id.subject).text.toString())
        assertEquals("", form.findViewById<EditText>(R.id.message).text.toString())
        assertEquals("Asha Rao", form.findViewById<EditText>(R.id.userName).text.toString())
    }

    @Test
    fun aboutUsAndBlogPagesLoadAndBackWalksTheBlogHistory() {
        signIn("pages@example.com")
        val about = tap(profile(), R.id.aboutUsIcon, "AboutUsFragment")
        assertEquals(app.getString(R.string.about_us), about.findViewById<TextView>(R.id.title).text)
        assertEquals(ConstantsFlavor.ABOUT_US_URL, shadowOf(about.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val blog = tab(R.id.actionBlog, "blogsFragment")
        val web = blog.findViewById<WebView>(R.id.webView)
        assertEquals(ConstantsFlavor.BLOG_URL, shadowOf(web).lastLoadedUrl)
        // Two history entries make the WebView able to go back. Pressing back then calls goBack
        // once, and the blog fragment stays visible.
        shadowOf(web).pushEntryToHistory(ConstantsFlavor.BLOG_URL)
        shadowOf(web).pushEntryToHistory(ConstantsFlavor.BLOG_URL + "/post")
        home.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(fragment("blogsFragment") != null)

        // With no active network, an error callback with a null error shows the connection-error
        // view. The proxy request answers false to every method call.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        shadowOf(web).webViewClient.onReceivedError(web, request as WebResourceRequest, null)
        assertEquals(View.VISIBLE, blog.findViewById<View>(R.id.connectionError).visibility)
    }

    @Test
    fun logoutClearsTheSessionAndStoredListsAndOpensLoginAsANewTask() {
        signIn("logout@example.com")
        // what the system gives the app's process: a device id, and the SDK providers started
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        // A stored Preference row with id 7 lets the test check that logout empties the Realm
        // table.
        Realm.getDefaultInstance().executeTransaction { it.insertOrUpdate(Preference().apply { id = 7; labelName = "90s" }) }
        profile().findViewById<View>(R.id.logout).performClick()
        val dialog = AppDriver.latestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = AppDriver.nextActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masks the flags so that only NEW_TASK and CLEAR_TASK are compared, and both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(null, SessionManager.getUser(app))
        assertEquals(0, Realm.getDefaultInstance().where(Preference::class.java).findAll().size)
    }
}
