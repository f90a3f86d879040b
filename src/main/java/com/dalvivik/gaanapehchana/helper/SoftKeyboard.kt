package com.dalvivik.gaanapehchana.helper

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 * Reports the soft keyboard opening and closing by watching the layout's height: the window
 * resizes and the layout shrinks while the keyboard is up.
 */
class SoftKeyboard(private val layout: ViewGroup, private val activity: Activity) {

    interface SoftKeyboardChanged {
        fun onSoftKeyboardHide()
        fun onSoftKeyboardShow()
    }

    private var callback: SoftKeyboardChanged? = null
    private var fullHeight = 0
    private var isShown = false
    // A shrink of more than this many pixels counts as the keyboard (smaller ones are bars, etc.).
    private val threshold = (100 * layout.resources.displayMetrics.density).toInt()

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val height = layout.height
        if (height > fullHeight) fullHeight = height
        val shown = fullHeight - height > threshold
        if (shown != isShown) {
            isShown = shown
            if (shown) callback?.onSoftKeyboardShow() else callback?.onSoftKeyboardHide()
        }
    }

    init {
        layout.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun setSoftKeyboardCallback(callback: SoftKeyboardChanged) {
        this.callback = callback
    }

    fun closeSoftKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(layout.windowToken, 0)
    }

    fun unRegisterSoftKeyboardCallback() {
        callback = null
        layout.viewTreeObserver.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(layoutListener)
    }
}
