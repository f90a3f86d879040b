package com.dalvivik.gaanapehchana

import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

/**
 * Parent of the app's screens. The toolbar (id toolbar) holds each screen's own close/back icon,
 * so no Up arrow is added.
 */
open class BaseActivity : AppCompatActivity() {

    fun setupToolbar() {
        attachToolbar()
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    fun setupToolbar(title: String) {
        attachToolbar()
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = title
    }

    fun setupToolbar(@StringRes title: Int) {
        setupToolbar(getString(title))
    }

    // Screens may call setupToolbar twice (once plain, once with a title), so it is attached once.
    private fun attachToolbar() {
        if (supportActionBar != null) return
        findViewById<Toolbar?>(R.id.toolbar)?.let { setSupportActionBar(it) }
    }

    fun isNetworkAvailable(): Boolean = com.dalvivik.gaanapehchana.utility.isNetworkAvailable(this)
}
