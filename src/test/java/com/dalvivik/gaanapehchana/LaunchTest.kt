/*
 * Drives the app from its launcher through the splash screen against a local server and checks
 * where each server answer leads. It covers stored categories followed by intro and then login, an
 * update dialog whose remind-later button shows only when the update is not forced, a connection
 * error when no server runs, and categories replaced on a later launch. Each test that needs a
 * server starts one through AppDriver, with its data varied by the text pairs given to dataWith.
 * tearDown stops the server after every test.
 */
package com.dalvivik.gaanapehchana

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import com.dalvivik.gaanapehchana.models.response.TMKGameCategory
import com.dalvivik.gaanapehchana.view.IntroActivity
import com.dalvivik.gaanapehchana.view.LoginActivity
import com.dalvivik.gaanapehchana.view.SplashActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * Runs after every test, including the one that starts no server.
     */
    @After
    fun tearDown() = AppDriver.stopServer()

    @Test
    fun launcherShowsSplashStoresCategoriesThenIntroThenLogin() {
        AppDriver.startServer()
        val splash = AppDriver.launch()
        assertTrue(splash is SplashActivity)

        // The splash's next start is read as an Intent, not a running activity. It is started
        // later with AppDriver.start.
        val intro = AppDriver.nextActivity()!!
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        // waitUntil returns whether the condition came true, so the assert fails if the splash
        // never finishes.
        assertTrue(AppDriver.waitUntil { splash.isFinishing })
        // Reads the categories the splash stored in the default Realm. Comparing as a set ignores
        // their order.
        val slugs = Realm.getDefaultInstance().where(TMKGameCategory::class.java).findAll().map { it.categorySlug }
        assertEquals(setOf("romance", "dance", "classics"), slugs.toSet())

        val introActivity = AppDriver.start(intro)
        introActivity.findViewById<View>(R.id.startPlaying).performClick()
        assertEquals(LoginActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
        assertTrue(AppDriver.waitUntil { introActivity.isFinishing })
    }

    @Test
    fun newerVersionOnServerAsksToUpdateAndOffersRemindLaterOnlyWhenNotForced() {
        // Only the served version changes, from 1.0 to 2.0, so forceupdate keeps its served value.
        AppDriver.startServer(AppDriver.dataWith("\"version\": \"1.0\"" to "\"version\": \"2.0\""))
        AppDriver.launch()
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog() != null })
        val dialog = AppDriver.latestDialog() as AlertDialog
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // "remind later" goes on into the app
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(IntroActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
    }

    @Test
    fun forcedUpdateOffersOnlyTheStorePage() {
        AppDriver.startServer(AppDriver.dataWith("\"version\": \"1.0\"" to "\"version\": \"2.0\"",
                "\"forceupdate\": 0" to "\"forceupdate\": 1"))
        val splash = AppDriver.launch()
        assertTrue(AppDriver.waitUntil { AppDriver.latestDialog() != null })
        val dialog = AppDriver.latestDialog() as AlertDialog
        // With forceupdate turned to 1, the negative button is GONE and the store button is the
        // only way on.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val store = AppDriver.nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store intent's URI is built from the running app's package name.
        assertEquals(Uri.parse("market://details?id=" + splash.packageName), store.data)
    }

    @Test
    fun unreachableServerShowsTheConnectionError() {
        // No server is started, so the splash's request reaches nothing.
        val splash = AppDriver.launch()
        val error = splash.findViewById<View>(R.id.connectionError)
        assertTrue(AppDriver.waitUntil { error.visibility == View.VISIBLE })
        // Nothing was started: the app stays on the splash instead of going on to intro.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun nextLaunchReplacesTheStoredCategoriesWithTheServers() {
        AppDriver.startServer()
        AppDriver.launch()
        AppDriver.nextActivity()
        // The second server drops the Classics entry and the comma after the Dance entry, so the
        // served list still parses and holds only romance and dance.
        AppDriver.startServer(AppDriver.dataWith("{\"id\": 3, \"category_name\": \"Classics\", \"category_slug\": \"classics\", \"status\": \"1\"}" to "",
                "\"Dance\", \"category_slug\": \"dance\", \"status\": \"1\"}," to "\"Dance\", \"category_slug\": \"dance\", \"status\": \"1\"}"))
        AppDriver.launch()
        AppDriver.nextActivity()
        val slugs = Realm.getDefaultInstance().where(TMKGameCategory::class.java).findAll().map { it.categorySlug }
        // classics is gone, so the second launch replaced the stored rows rather than adding to
        // them.
        assertEquals(setOf("romance", "dance"), slugs.toSet())
    }
}
