/*
 * Schedules, through Firebase JobDispatcher, a one-shot job that sends this device's push token to
 * the server. When it runs, the job reads the session user id and the FCM token and does nothing
 * if either is blank. Otherwise it sends the user id, ANDROID_ID, FCM token and the platform
 * "ANDROID" on a new thread. Success records in SessionManager that the token was sent and
 * finishes without retry. Failure finishes with retry, so the exponential backoff applies.
 */
package com.dalvivik.gaanapehchana.services.jobs

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.schedulers.Schedulers

class SendDeviceTokenJob : JobService() {

    companion object {
        /**
         * Used both as the log tag and as the job tag, so with replace-current a new schedule
         * overrides a pending one.
         */
        private val TAG = "SendDevice"


        public fun scheduleTaskForDeviceToken(context: Context) {

            val driver = GooglePlayDriver(context.applicationContext)
            val dispatcher = FirebaseJobDispatcher(driver)

            // The zero-to-zero window asks for the job to run as soon as a network is available.
            val myJob = dispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(SendDeviceTokenJob::class.java)
                    // uniquely identifies the job
                    .setTag(TAG)
                    // don't persist past a device reboot
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(Trigger.executionWindow(0, 0))
                    // overwrite an existing job with the same tag
                    .setReplaceCurrent(true)
                    // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run
                    .setConstraints(
                            // only run on any network
                            Constraint.ON_ANY_NETWORK
                    )
                    .build()

            // mustSchedule throws instead of returning a failure code when the job cannot be
            // scheduled.
            dispatcher.mustSchedule(myJob)

        }
    }

    @SuppressLint("HardwareIds")
    override fun onStartJob(job: JobParameters): Boolean {

        Log.d(TAG, "onStartJob=${job.tag}")
        val user = SessionManager.getUser(this)
        // A missing user or id collapses to "" so the blank check below covers both.
        val userId = user?.user_id ?: ""
        // Returning false tells the dispatcher there is no pending work, so nothing is retried.
        if (userId.isNullOrBlank()) return false

        val fcmToken = FirebaseInstanceId.getInstance().getToken()
        if (fcmToken.isNullOrBlank()) return false
        val deviceToken = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        ApiClient.getClient().updateDeviceToken(userId, deviceToken, fcmToken, "ANDROID")
                .subscribeOn(Schedulers.newThread())
                .subscribe({
                    SessionManager.isDeviceTokenSend(this@SendDeviceTokenJob, true)
                    jobFinished(job, false)
                }, {
                    jobFinished(job, true)
                })

        // True keeps the job open until one of the subscribe callbacks calls jobFinished.
        return true
    }

    override fun onStopJob(job: JobParameters): Boolean {
        Log.d(TAG, "onStopJob=${job.tag}")
        // True asks the dispatcher to reschedule the job if it is stopped before finishing.
        return true
    }


}
