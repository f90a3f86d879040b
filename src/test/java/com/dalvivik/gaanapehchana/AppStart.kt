package com.dalvivik.gaanapehchana

import android.graphics.Rect
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File

/**
 * The README's start command: the stand-in server, then the app on a phone's screen from its
 * launcher intent, with real time passing, printing each screen it reaches. -Dtaps=a,b does what a
 * user would, in turn, each once its view shows (20 s at most):
 * - a view's id, or the text it shows, taps it; `id#n` is the row or page n of a list or pager,
 *   or picks item n of a drop-down, and `a/b` is b inside a;
 * - `id=text` types the text into that field, a key at a time;
 * - `back` presses back, `allow` allows the permission the app asks for, and `file=path` answers
 *   the activity outside the app that was started for a result (an image picker) with that file.
 * A dialog that shows takes the taps first.
 */
@Config(qualifiers = "w411dp-h891dp", shadows = [AppDriver.HostContext::class])
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var shown = ""

    @Test
    fun run() {
        AppDriver.startServer()
        AppDriver.boot()
        show()
        for (entry in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
            AppDriver.run(1000)
            val end = System.currentTimeMillis() + 20000
            while (AppDriver.top != null && !act(entry) && System.currentTimeMillis() < end) AppDriver.run(100)
            if (AppDriver.top == null) break
            if (System.currentTimeMillis() >= end) show().also { println("   (no $entry on this screen)") }
        }
        AppDriver.run(3000)
        show()
        AppDriver.stopServer()
    }

    private fun show() {
        val screen = AppDriver.top?.let { AppDriver.describe(it) } ?: return
        if (screen != shown) println(screen).also { shown = screen }
    }

    /** Does what [entry] says, once its view shows; false until then. */
    private fun act(entry: String): Boolean {
        val (key, value) = entry.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
        val file = value?.takeIf { key == "file" }
        if (entry == "back" || entry == "allow" || file != null) {
            if (entry == "allow" && AppDriver.asked() == null || file != null && AppDriver.outside == null) return false
            show()
            println("-> $entry")
            when (entry) {
                "back" -> AppDriver.back()
                "allow" -> AppDriver.allow()
                else -> AppDriver.answer(File(file))
            }
            return true
        }
        val activity = AppDriver.top!!
        val root = AppDriver.dialog(activity)?.window?.decorView ?: activity.window.decorView
        val view = key.split("/").fold(root as View?) { parent, part -> parent?.let { find(it, part) } } ?: return false
        show()
        if (view is Spinner && "#" in key.substringAfterLast("/")) println("-> pick $key") // chosen in find, as from its opened list
        else if (value == null) println("-> tap $key").also { generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick() }
        else println("-> type $key: $value").also { type(view, value) }
        return true
    }

    /** Types [text] as the keyboard would, in place of what the field holds: typing clears the error it shows. */
    private fun type(field: View, text: String) {
        (field as? TextView)?.text = ""
        // the window typed into has the system's focus (a dialog's too), or its view root drops the keys
        if (!field.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(field.rootView.parent).callWindowFocusChanged(true)
        field.requestFocus()
        val keyboard = field.onCreateInputConnection(EditorInfo()) ?: return (field as TextView).setText(text)
        text.forEach { keyboard.commitText(it.toString(), 1) } // a key at a time: a view that is no editor takes each as a key event
    }

    /** The view that [part] names inside [root], the one that shows most; then its row or page `#n`, or its item `#n` picked. */
    private fun find(root: View, part: String): View? {
        val name = part.substringBefore("#")
        val id = root.resources.getIdentifier(name, "id", root.context.packageName)
        val view = all(root).filter { if (id != 0) it.id == id else (it as? TextView)?.text?.toString() == name }
                .maxByOrNull { area(it) }?.takeIf { area(it) > 0 || it.isShown && inDialog(it) } ?: return null
        val n = part.substringAfter("#", "").toIntOrNull() ?: return view
        when (view) {
            is RecyclerView -> view.scrollToPosition(n)
            is ViewPager -> view.setCurrentItem(n, false)
            is Spinner -> return view.takeIf { n < it.count }?.apply { setSelection(n) }
            else -> return null
        }
        AppDriver.run(300)
        return if (view is RecyclerView) view.findViewHolderForAdapterPosition(n)?.itemView
        else (0 until (view as ViewGroup).childCount).map { view.getChildAt(it) }.maxByOrNull { area(it) }
    }

    private fun all(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** A dialog wraps its content, and the host measures text without fonts: a view a dialog shows may get no width. */
    private fun inDialog(view: View) = view.rootView !== AppDriver.top?.window?.decorView

    /** How much of [view] shows on the screen. */
    private fun area(view: View): Int {
        val rect = Rect()
        return if (view.isShown && view.getGlobalVisibleRect(rect)) rect.width() * rect.height() else 0
    }
}
