package com.dalvivik.gaanapehchana

import android.app.Activity
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the stand-in server, then the app from its launcher intent, printing
 * each screen it reaches. -Dtaps=a,b taps the views with those ids in turn, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        AppDriver.startServer()
        val taps = System.getProperty("taps", "").split(",").filter { it.isNotBlank() }.toMutableList()
        var activity: Activity = AppDriver.launch()
        var shown = ""
        while (true) {
            AppDriver.waitUntil(1500) { false }
            val screen = AppDriver.describe(activity)
            if (screen != shown) println(screen).also { shown = screen }
            val next = AppDriver.nextActivity(6000)
            if (next != null) {
                if (next.component == null) println("-> leaves the app: $next").also { return }
                activity = AppDriver.start(next)
                continue
            }
            val id = taps.firstOrNull() ?: break
            taps.removeAt(0)
            val view = activity.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName))
            println("-> tap $id").also { view?.performClick() ?: println("   (no view $id on this screen)") }
        }
        AppDriver.stopServer()
    }
}
