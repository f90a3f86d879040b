/*
 * A base dialog that tracks whether the soft keyboard is open and uses that to decide what a touch
 * does. onViewCreated hooks a SoftKeyboard helper to the layout with id parentLayout, and its
 * callbacks set isKeyboardOpen. A touch down on that layout closes the keyboard when it is open.
 * From onResume, a touch down reaching the decor view closes an open keyboard or otherwise
 * dismisses the dialog, and onDestroy unregisters the callback.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.helper.SoftKeyboard

open class KeyBoardListenerFragment : DialogFragment() {

    private var isKeyboardOpen: Boolean = false
    private var keyboard: SoftKeyboard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ViewGroup>(R.id.parentLayout)?.let {
            // Being clickable makes the layout take the ACTION_DOWN, so the ACTION_UP case below
            // is reached.
            it.isClickable = true
            it.isFocusable = true

            setListener(it)
        }
    }

    private fun setListener(viewGroup: ViewGroup) {
        activity?.let { activity ->

            keyboard = SoftKeyboard(viewGroup, activity)

            keyboard?.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {

                override fun onSoftKeyboardHide() {
                    isKeyboardOpen = false
                }

                override fun onSoftKeyboardShow() {
                    isKeyboardOpen = true
                }
            })

            viewGroup.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (isKeyboardOpen) {
                            keyboard?.closeSoftKeyboard()
                        }
                    }
                    MotionEvent.ACTION_UP -> view.performClick()
                }
                // Returning false leaves the event to the view's normal handling.
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only touches that no child consumes reach this listener, so a first touch closes an open
        // keyboard and a later one dismisses the dialog.
        dialog?.window?.decorView?.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (isKeyboardOpen) {
                    keyboard?.closeSoftKeyboard()
                } else {
                    dismiss()
                }
            }
            false
        }

        // Turns off the dialog's own outside-touch cancel and leaves that handling to the listener
        // above.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboard?.unRegisterSoftKeyboardCallback()
    }
}
