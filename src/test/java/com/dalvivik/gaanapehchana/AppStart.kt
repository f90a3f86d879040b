package com.dalvivik.gaanapehchana

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the stand-in server, then the app from its launcher intent, printing
 * each screen it reaches. -Dtaps=a,b taps the views with those ids in turn, as a user would; an
 * entry id=text types the text into that field. A dialog that shows takes the taps first.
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
            val (id, text) = (taps.firstOrNull() ?: break).split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            taps.removeAt(0)
            val root = AppDriver.latestDialog()?.window?.decorView ?: activity.window.decorView
            val view = root.findViewById<View>(activity.resources.getIdentifier(id, "id", activity.packageName))
            if (view == null) println("   (no view $id on this screen)")
            else if (text == null) println("-> tap $id").also { view.performClick() }
            else println("-> type $id: $text").also { (view as TextView).text = text }
        }
        AppDriver.stopServer()
    }
}
