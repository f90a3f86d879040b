package com.dalvivik.gaanapehchana

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.net.URI

/**
 * Runs the app as the system would: from the launcher intent, starting each activity the app asks
 * for, with the stand-in server on the port the app is set to reach.
 */
object AppDriver {
    private var server: StubServer? = null

    /** Starts the stand-in server, from [data] (a data file) when given. */
    fun startServer(data: File? = null) {
        stopServer()
        System.setProperty("gaanapehchana.data", data?.path ?: "stubs/server/data.json")
        server = StubServer.start(URI(ConstantsFlavor.BASE_URL).port)
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** A copy of the server's data file with [replace] applied to its text. */
    fun dataWith(vararg replace: Pair<String, String>): File {
        var text = File("stubs/server/data.json").readText()
        replace.forEach { text = text.replace(it.first, it.second) }
        return File.createTempFile("data", ".json").apply { writeText(text); deleteOnExit() }
    }

    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper, with real time passing for background work, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The next activity the app started, once it has asked for one. */
    fun nextActivity(timeoutMs: Long = 10000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        waitUntil(timeoutMs) { next = app.nextStartedActivity; next != null }
        return next
    }

    /** Creates and starts each service the app asked to start, as the system would. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** FileProvider keeps each authority's roots in a static cache, while each test has its own data folder. */
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a view tree shows, in order. */
    fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** One screen as a user sees it: the activity, its fragments, its texts and any dialog. */
    fun describe(activity: Activity): String {
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
                .filter { it.isVisible }.map { it.javaClass.simpleName }
        val sb = StringBuilder("== ${activity.javaClass.simpleName}")
        if (fragments.isNotEmpty()) sb.append(" ").append(fragments)
        sb.append("\n   texts: ").append(texts(activity.window.decorView))
        latestDialog()?.let { sb.append("\n   dialog: ").append(texts(it.window?.decorView)) }
        return sb.toString()
    }
}
