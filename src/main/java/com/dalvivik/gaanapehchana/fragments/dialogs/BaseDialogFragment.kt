package com.dalvivik.gaanapehchana.fragments.dialogs

import android.app.Activity
import android.app.DialogFragment
import android.os.Bundle
import android.view.View

/**
 * Parent of the framework dialogs (shown through activity.fragmentManager): untitled, with the
 * requireView/requireActivity helpers that the framework Fragment lacks.
 */
open class BaseDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity")
}
