/*
 * Schedules a job that uploads the user's selected decades and difficulty levels. When it runs, it
 * joins the decade ids and difficulty labels from PreferencePresenter into comma-separated
 * strings. It sends them with the session user through ProfilePresenter.updatePreference, saves
 * the returned user, and finishes, retrying on error. The tag "PreferenceJob" and replace-current
 * keep at most one pending upload, which starts 10 to 20 seconds after scheduling. Subscriptions
 * are cleared on stop or destroy.
 */
package com.dalvivik.gaanapehchana.services.jobs

import android.content.Context
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger
import com.dalvivik.gaanapehchana.presenter.PreferencePresenter
import com.dalvivik.gaanapehchana.presenter.ProfilePresenter
import com.dalvivik.gaanapehchana.utility.SessionManager
import io.reactivex.disposables.CompositeDisposable

class UpdatePreferenceJob : JobService() {

    private val presenter = ProfilePresenter(this, null)
    private val prefPresenter = PreferencePresenter()
    private val disposable = CompositeDisposable()

    companion object {

        public fun schedulePreferenceTask(context: Context) {
            val driver = GooglePlayDriver(context.applicationContext)
            val dispatcher = FirebaseJobDispatcher(driver)

            val myJob = dispatcher.newJobBuilder()
                    // the JobService that will be called
                    .setService(UpdatePreferenceJob::class.java)
                    // uniquely identifies the job
                    .setTag("PreferenceJob")
                    // overwrite an existing job with the same tag
                    .setReplaceCurrent(true)
                    // don't persist past a device reboot
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(Trigger.executionWindow(10, 20))
                    // retry with exponential backoff
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    // constraints that need to be satisfied for the job to run
                    .setConstraints(
                            // only run on any network
                            Constraint.ON_ANY_NETWORK
                    )
                    .build()

            dispatcher.mustSchedule(myJob)

        }

    }


    override fun onStartJob(job: JobParameters): Boolean {

        val user = SessionManager.getUser(this)
        // Without a session user there is nothing to upload, and false means no retry.
        if (user == null) return false

        val decadeIds = StringBuilder("")
        val difficultyNames = StringBuilder("")

        val listDecades = prefPresenter.getSelectedDecades()
        val listDifficulties = prefPresenter.getSelectedDifficulty()


        // Each item adds a trailing comma; for ids 3 and 5 the builder holds "3,5,", which becomes
        // "3,5" below.
        listDecades.forEach { decadeIds.append("${it.id},") }
        listDifficulties.forEach { difficultyNames.append("${it.labelName},") }


        // A non-empty builder means at least one decade was appended, so dropping the last
        // character removes exactly the trailing comma.
        val decades = if (decadeIds.isNotEmpty()) decadeIds.dropLast(1).toString() else ""
        // Testing the list matches testing difficultyNames, since every item appends at least a
        // comma.
        val difficulties = if (listDifficulties.isNotEmpty()) difficultyNames.dropLast(1).toString() else ""

        // Skips the request only when both strings are blank; if just one is blank, it is sent as
        // an empty string.
        if (decades.isNullOrBlank() && difficulties.isNullOrBlank())
            return false
        else
            disposable.add(presenter.updatePreference(user, decades, difficulties)
                    .subscribe({
                        SessionManager.saveUser(this, it.user)
                        jobFinished(job, false)
                    }, {
                        jobFinished(job, true)
                    }))

        return true
    }

    /**
     * Clearing stops the pending update so its callbacks cannot finish the job, and true asks the
     * dispatcher to run it again.
     */
    override fun onStopJob(job: JobParameters): Boolean {
        disposable.clear()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }


}
