/*
 * Robolectric tests for push-message notifications and for sending the device token, run against a
 * server that AppDriver starts and tearDown stops after each test. The messaging test sends
 * RECEIVE intents straight into DalvivikMessagingService and reads the posted notifications from
 * the shadow NotificationManager. The token tests register and save a user through signedInUser.
 * They then call AppDriver.runStartedServices inside waitUntil until SessionManager reports the
 * token as sent.
 */
package com.dalvivik.gaanapehchana

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.services.DalvivikInstanceIdService
import com.dalvivik.gaanapehchana.services.DalvivikMessagingService
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.SplashActivity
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

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppDriver.stopServer()

    /**
     * Starts the server itself, so a test that has stopped the server can call this again to bring
     * it back. blockingGet makes the test wait for the registration reply before the user is
     * saved.
     */
    private fun signedInUser(email: String) {
        AppDriver.startServer()
        val login = ApiClient.getClient().register(RegisterRequest("Asha Rao", email, "secret1", "M", null, null)).blockingGet()
        SessionManager.saveUser(app, login.data.user)
    }

    @Test
    fun dataMessagePostsANotificationThatOpensTheSplash() {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New game").putExtra("message", "Play the 90s round")
        val service = Robolectric.buildService(DalvivikMessagingService::class.java, message).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test unless exactly one notification has been posted by this point.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("New game", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Play the 90s round", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // a message alone takes the app's name as its title; a notification-only payload shows nothing
        service.withIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hi")).startCommand(0, 2)
        service.withIntent(Intent("com.google.android.c2dm.intent.RECEIVE")).startCommand(0, 3)
        val titles = shadowOf(manager).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) }
        assertEquals(listOf("New game", app.getString(R.string.app_name)), titles)
    }

    @Test
    fun launchWithSavedUserSendsTheDeviceTokenThroughTheJob() {
        signedInUser("token-launch@example.com")
        // With a user already saved, the launch is expected to open HomeActivity. The polling loop
        // below lets the started services run until the token flag is set.
        AppDriver.launch()
        assertEquals(HomeActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
        assertTrue(AppDriver.waitUntil { AppDriver.runStartedServices(); SessionManager.isDeviceTokenSend(app) })
    }

    @Test
    fun tokenRefreshSchedulesTheJobAndAFailedSendIsRetried() {
        signedInUser("token-refresh@example.com")
        // Stopping the server after registering leaves the user saved, but the token request made
        // by the job now fails.
        AppDriver.stopServer()
        Robolectric.buildService(DalvivikInstanceIdService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        // the server is down: the job fails and asks to be run again later
        AppDriver.waitUntil(3000) { AppDriver.runStartedServices(); false }
        // The waitUntil above has a predicate that is always false, so it runs only to pump
        // started services, and the token is still unsent.
        assertFalse(SessionManager.isDeviceTokenSend(app))
        // Starts the server again and saves the user again before the retry fires.
        signedInUser("token-refresh@example.com")
        // If the job keeps the stub's DEFAULT_EXPONENTIAL strategy, the first retry waits
        // backoffSeconds(1) = min(30 << 0, 3600) = 30 s. Idling the main looper for two minutes
        // therefore runs the posted retry.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2))
        assertTrue(AppDriver.waitUntil { AppDriver.runStartedServices(); SessionManager.isDeviceTokenSend(app) })
    }
}
