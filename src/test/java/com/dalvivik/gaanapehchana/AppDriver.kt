package com.dalvivik.gaanapehchana

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.Random

/**
 * Runs the app as the system would: from the launcher intent, starting each activity the app asks
 * for, with the stand-in server on the port the app is set to reach.
 */
object AppDriver {
    private var server: StubServer? = null

    /** Starts the stand-in server, from [data] (a data file) when given; an unbind reports no disconnection, as on the system. */
    fun startServer(data: File? = null) {
        stopServer()
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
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

    /** The services the app started, one running instance each, with the last start id each was handed. */
    private val services = HashMap<String, Pair<ServiceController<out Service>, Int>>()

    /**
     * Creates each service the app asked to start, once while it runs, and hands it the start; one
     * that stopped itself after its last start is destroyed, as the system would.
     */
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        services.values.removeAll { it.first.get().application !== app } // an earlier test's
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue // another app's (Play services', absent here)
            val service = services[name]?.first ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            val startId = (services[name]?.second ?: 0) + 1
            services[name] = service to startId
            service.withIntent(intent).startCommand(0, startId)
        }
        services.entries.removeAll { (_, running) ->
            shadowOf(running.first.get()).run { isStoppedBySelf && stopSelfId in listOf(0, running.second) }
                    .also { if (it) running.first.destroy() }
        }
    }

    /** The system's side of binding: a started service hands the app its own binder. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class HostContext : ShadowContextImpl() {
        @Implementation
        override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
            runStartedServices()
            services[intent.component?.className]?.first?.get()?.let {
                shadowOf(it.application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, it.onBind(intent))
            }
            return super.bindService(intent, connection, flags)
        }
    }

    /** FileProvider keeps each authority's roots in a static cache, while each test has its own data folder. */
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** An activity of the app's task, with the intent and request code it was started with. */
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)

    /** The app's task, bottom first, as the start runs it. */
    private val task = ArrayList<Screen>()
    /** An activity outside the app that was started for a result, and the one waiting for it. */
    var outside: Pair<Activity, Intent>? = null
        private set
    private var clock = 0L
    private var answered: Any? = null
    private var toasts = 0

    val top: Activity? get() = task.lastOrNull()?.controller?.get()

    /**
     * What the device gives the app's process before its launcher intent: an ANDROID_ID, the
     * manifest's content providers and normal permissions, and an unbind that reports no
     * disconnection, as on the system; then the launcher activity.
     */
    fun boot() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random().nextLong()))
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // the manifest's normal permissions are granted at install; the others are asked for at run time
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
        task.clear()
        outside = null
        toasts = 0
        clock = System.currentTimeMillis()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
    }

    /** Lets [ms] of real time pass for the app: its main looper, the services and activities it starts, those that finish. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (top != null) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            runStartedServices()
            generateSequence { shadowOf(top!!).nextStartedActivityForResult }.toList().asReversed().forEach { open(it.intent, it.requestCode) }
            task.filter { it.controller.get().isFinishing }.asReversed().forEach(::close)
            if (now >= end) return
            Thread.sleep(20)
        }
    }

    /** Starts [intent] as the manifest says: CLEAR_TASK clears the task, singleTask brings back the one running. */
    private fun open(intent: Intent, requestCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return // the system's question: see asked()
        val info = intent.component?.let { runCatching { app.packageManager.getActivityInfo(it, 0) }.getOrNull() }
        if (info == null) {
            println("-> leaves the app: $intent")
            if (requestCode >= 0) outside = top!! to intent
            return
        }
        val leaving = task.lastOrNull()?.controller?.pause()
        val clear = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val running = if (clear || info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) -1
        else task.indexOfFirst { it.controller.get().javaClass.name == info.name }
        val keep = if (clear) 0 else if (running >= 0) running + 1 else task.size
        val gone = task.subList(keep, task.size).toList().asReversed()
        task.removeAll(gone)
        if (running >= 0) task[running].controller.newIntent(intent).restart().resume()
        else {
            val controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent)
            // started for a result, it knows who asked
            if (requestCode >= 0) shadowOf(controller.get()).setCallingActivity(leaving!!.get().componentName)
            task.add(Screen(controller.setup(), intent, requestCode))
        }
        if (leaving != null && gone.none { it.controller === leaving }) leaving.stop()
        gone.forEach { if (it.controller === leaving) it.controller.stop().destroy() else it.controller.destroy() }
    }

    /** A finished activity leaves the task; the one below, if it was on top, gets its result and resumes. */
    private fun close(screen: Screen) {
        val wasTop = screen === task.last()
        task.remove(screen)
        if (!wasTop) {
            screen.controller.destroy()
            return
        }
        screen.controller.pause()
        task.lastOrNull()?.let { below ->
            val finished = shadowOf(screen.controller.get())
            if (screen.requestCode >= 0) shadowOf(below.controller.get()).receiveResult(screen.intent, finished.resultCode, finished.resultIntent)
            below.controller.restart().resume()
        }
        screen.controller.stop().destroy()
        if (task.isEmpty()) println("-> the app has closed")
    }

    /** The showing dialog of [activity], the latest first. */
    fun dialog(activity: Activity?): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) === activity }

    private tailrec fun owner(context: Context?): Context? = if (context !is ContextWrapper || context is Activity) context else owner(context.baseContext)

    /** The back key: a showing dialog takes it first. */
    fun back() = dialog(top)?.onBackPressed() ?: top?.onBackPressed()

    /** The permission request that waits for an answer, if any. */
    fun asked() = top?.let { shadowOf(it).lastRequestedPermission }?.takeIf { it !== answered }

    /** Answers the waiting permission request with allow. */
    fun allow() {
        val ask = asked()!!
        answered = ask
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ask.requestedPermissions)
        top!!.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
    }

    /** Answers the activity outside the app that was started for a result with [file]. */
    fun answer(file: File) {
        val (activity, intent) = outside!!
        outside = null
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    /** The texts a view tree shows, in order, and the error a field shows. */
    fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString(), view.error?.let { "(error: $it)" } ?: "").filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** One screen as a user sees it: the activity, its fragments, its texts, any dialog, toast or permission request. */
    fun describe(activity: Activity): String {
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
                .filter { it.isVisible }.map { it.javaClass.simpleName }
        val sb = StringBuilder("== ${activity.javaClass.simpleName}")
        if (fragments.isNotEmpty()) sb.append(" ").append(fragments)
        sb.append("\n   texts: ").append(texts(activity.window.decorView))
        dialog(activity)?.let { sb.append("\n   dialog: ").append(texts(it.window?.decorView)) }
        if (ShadowToast.shownToastCount() > toasts) sb.append("\n   toast: ").append(ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
        asked()?.let { sb.append("\n   asks for: ").append(it.requestedPermissions.toList()) }
        outside?.let { sb.append("\n   waits for a result from outside the app") }
        return sb.toString()
    }
}
