/*
 * Schedules a job that sends a notification-setting change to the server for a specific user. The
 * request string and the user id travel as job extras. When the job runs, it proceeds only if the
 * session user is present and matches that id and the request is non-blank. It calls
 * ProfilePresenter.updateNotificationSetting, saves the user returned by the server, and finishes,
 * asking for a retry on error. Subscriptions live in a CompositeDisposable that is cleared when
 * the job is stopped or the service destroyed.
 */
package com.dalvivik.gaanapehchana.services.jobs

import android.content.Context
import android.os.Bundle
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.dalvivik.gaanapehchana.presenter.ProfilePresenter
import com.dalvivik.gaanapehchana.utility.SessionManager
import io.reactivex.disposables.CompositeDisposable

class SettingsJob : JobService() {

    companion object {
        private val KEY_REQUEST = "param1"


        public fun scheduleSettingsTask(context: Context, userId: String, request: String) {

            val driver = GooglePlayDriver(context.applicationContext)
            val dispatcher = FirebaseJobDispatcher(driver)
            val bundle = Bundle()
            bundle.putString(KEY_REQUEST, request)
            // Stored so the job can be dropped if a different user is logged in by the time it
            // runs.
            bundle.putString("user_id", userId)
            // The fixed tag plus replace-current means a later call overrides a still-pending one,
            // so only the newest request is sent; the window starts it at ten seconds.
            val myJob = dispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(SettingsJob::class.java)
                    // uniquely identifies the job
                    .setTag("SettingsJob")
                    // overwrite an existing job with the same tag
                    .setReplaceCurrent(true)
                    // don't persist past a device reboot
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(Trigger.executionWindow(10, 10))
                    // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run
                    .setConstraints(
                            // only run on any network
                            Constraint.ON_ANY_NETWORK
                    )
                    .setExtras(bundle)
                    .build()

            dispatcher.mustSchedule(myJob)

        }

    }

    val presenter = ProfilePresenter(this, null)
    val disposable = CompositeDisposable()

    override fun onStartJob(job: JobParameters): Boolean {

        val request = job.extras?.getString(KEY_REQUEST) ?: ""

        val requestUid = job.extras?.getString("user_id") ?: ""
        val user = SessionManager.getUser(this)

        // Returning false marks the job finished with no retry, so a mismatched or empty request
        // is discarded.
        if (user == null || user.user_id.isNullOrBlank() || request.isNullOrBlank() || requestUid.isNullOrBlank() || user.user_id != requestUid) return false

        disposable.add(presenter.updateNotificationSetting(user, request)
                .subscribe({
                    // The stored user is replaced by the one the server returns, keeping the local
                    // session in step with the saved setting.
                    SessionManager.saveUser(this, it.user)
                    jobFinished(job, false)
                }, {
                    jobFinished(job, true)
                }))
        return true
    }

    override fun onStopJob(job: JobParameters): Boolean {
        // Clearing disposes the request, so its callbacks cannot call jobFinished after the stop;
        // returning true asks for a reschedule.
        disposable.clear()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }


}
