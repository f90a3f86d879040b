/*
 * Shows the splash screen while asking the server whether the installed version is outdated, then
 * sends the user to the intro or home screen. showProgress and hideProgress stamp startTime and
 * endTime, and onResponse uses their difference so that the splash lasts at least mTimeOut
 * milliseconds in all. An older installed version diverts to an upgrade dialog instead. Errors
 * show a dialog or a connection message. Rx subscriptions go into the shared RxDisposable and are
 * cleared in onDestroy.
 */
package com.dalvivik.gaanapehchana.view

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.ForceUpdateView
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.models.response.ForceUpdateResponse
import com.dalvivik.gaanapehchana.presenter.ForceUpdatePresenter
import com.dalvivik.gaanapehchana.rx.RxDisposable
import com.dalvivik.gaanapehchana.services.jobs.SendDeviceTokenJob
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.getAppVersion

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity(), ForceUpdateView {
    /**
     * Minimum splash duration in milliseconds, with the server check time counted as part of it.
     */
    private val mTimeOut = 3000L
    private val presenter = ForceUpdatePresenter(this)
    private var startTime = 0L
    private var endTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // A launcher MAIN intent that reaches a task which already has activities finishes this
        // extra instance instead of running the start-up flow again.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (intent.action != null && intent.action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        // The subscription is stored so that onDestroy can dispose of it.
        RxDisposable.add(presenter.checkForForceUpdate())
    }


    /**
     * start splash time
     *
     * @param timeOut SPLASH TIME OUT
     */
    private fun startSplashTime(timeOut: Long) {
        // Fires once after the remaining time and then opens the next screen. Errors are only
        // printed, so the splash would stay open.
        val observable = Observable.timer(timeOut, TimeUnit.MILLISECONDS)
        RxDisposable.add(observable.subscribe(
                { openActivity() },
                { it.printStackTrace() }
        ))
    }

    /**
     * send user to where they should go by SessionManager
     */
    private fun openActivity() {
        // With no stored user, the intro opens. A known user goes home, and the device token job
        // is scheduled first if the token has not been sent yet.
        if (SessionManager.getUser(this) == null) {
            startActivity(Intent(this, IntroActivity::class.java))
        } else {
            if (!SessionManager.isDeviceTokenSend(this)) SendDeviceTokenJob.scheduleTaskForDeviceToken(this)
            startActivity(Intent(this, HomeActivity::class.java))
        }
        // Finishing removes the splash from the back stack, so pressing Back never returns to it.
        finish()
    }

    override fun showProgress() {
        startTime = System.currentTimeMillis()
    }

    override fun hideProgress() {
        endTime = System.currentTimeMillis()
    }

    override fun onResponse(response: ForceUpdateResponse) {
        val serverVersion = response.data.version
        val currentVersion = getAppVersion(this)

        // The upgrade dialog appears only when the server version is strictly higher. An equal or
        // newer installed version continues normally.
        if (currentVersion < serverVersion) {
            checkForUpdate(response.data.forceupdate)
        } else {
            // Example: a check that took 1200 ms leaves an 1800 ms timer. A check that took 3000
            // ms or more opens the next screen at once.
            val time = endTime - startTime
            if (mTimeOut <= time) {
                openActivity()
            } else {
                startSplashTime(mTimeOut - time)
            }
        }
    }

    override fun onError(error: ErrorResponse?) {
        // Any server error ends the activity once the user taps the dialog button.
        DialogUtils.openDialog(this,
                getString(R.string.something_wrong_error),
                DialogInterface.OnClickListener { dialog, id ->
                    finish()
                })
    }

    override fun onNetworkError() {
        // A network failure only reveals the error view. No timer starts, so the splash stays on
        // screen.
        findViewById<View>(R.id.connectionError).visibility = View.VISIBLE
    }

    /**
     * open update dialog for update
     *
     * @param isForceUpdate update type
     */
    private fun checkForUpdate(isForceUpdate: Int) {
        // The negative button continues into the app on the current version, and the positive
        // button opens the store page. isForceUpdate is passed on to DialogUtils to pick the kind
        // of dialog.
        DialogUtils.openUpgradeDialog(this, isForceUpdate,
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> openActivity()
                        DialogInterface.BUTTON_POSITIVE -> downloadApp()
                    }
                })
    }

    /**
     * open the store page to update the app
     */
    private fun downloadApp() {
        try {
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(intent)
            finish()
        } catch (e: ActivityNotFoundException) {
            Log.d("Error", "App not found")
        }
    }

    override fun onDestroy() {
        // Cleared before super so that a pending splash timer cannot open a screen after this
        // activity is gone.
        RxDisposable.clear()
        super.onDestroy()
    }
}
