// Stand-in for firebase-jobdispatcher's JobService: a Service that, started with ACTION_EXECUTE (by
// GooglePlayDriver), runs onStartJob on the main thread and stops itself when its jobs have finished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Set<JobParameters> running = new HashSet<>();
    private int lastStartId;

    public abstract boolean onStartJob(JobParameters job);

    /**
     * This stub never calls onStopJob, while the library calls it when a running job is stopped
     * early.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        JobParameters job = new Job.Builder().setTag(intent.getStringExtra(EXTRA_TAG)).setExtras(extras).build();
        running.add(job);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    /** May be called from any thread. */
    public final void jobFinished(final JobParameters job, final boolean needsReschedule) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running.remove(job)) {
                GooglePlayDriver.finished(job.getTag(), needsReschedule);
                stopIfIdle();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike the library's JobService, which binds to the scheduler.
        return null;
    }

    private void stopIfIdle() {
        if (running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }
}
