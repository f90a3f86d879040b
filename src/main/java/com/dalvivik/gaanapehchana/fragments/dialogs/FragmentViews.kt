package com.dalvivik.gaanapehchana.fragments.dialogs

import android.support.v4.app.Fragment
import android.view.View

// Support 27.0.2's Fragment has no requireView(); the support dialogs of this package use this one.
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
