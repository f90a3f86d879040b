// Stand-in for firebase-jobdispatcher's GooglePlayDriver: an in-process scheduler. At the start of a job's
// window it calls context.startService(Intent(context, service)) with action ACTION_EXECUTE and the tag and
// extras; a retry comes back after the job's backoff. One job per tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {

    private static final Map<String, Job> JOBS = new HashMap<>();
    private static final Map<String, Runnable> PENDING = new HashMap<>();
    private static final Map<String, Integer> ATTEMPTS = new HashMap<>();
    private static Context appContext;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (JOBS) {
            if (app != appContext) {
                // A new application (process, or Robolectric test) starts with no jobs.
                JOBS.clear();
                PENDING.clear();
                ATTEMPTS.clear();
                appContext = app;
            }
        }
    }

    void schedule(Job job) {
        synchronized (JOBS) {
            if (JOBS.containsKey(job.tag) && !job.replaceCurrent) {
                return;
            }
            JOBS.put(job.tag, job);
            ATTEMPTS.remove(job.tag);
            // The job always fires at windowStart seconds. The library's scheduler may run it
            // anywhere up to windowEnd and waits for its constraints to be met.
            post(job, job.trigger.windowStart * 1000L);
        }
    }

    /** Called by JobService.jobFinished on the main thread. */
    static void finished(String tag, boolean needsReschedule) {
        synchronized (JOBS) {
            Job job = JOBS.get(tag);
            if (job == null) {
                return;
            }
            if (!needsReschedule) {
                JOBS.remove(tag);
                ATTEMPTS.remove(tag);
                return;
            }
            Integer attempt = ATTEMPTS.get(tag);
            attempt = attempt == null ? 1 : attempt + 1;
            ATTEMPTS.put(tag, attempt);
            post(job, job.retryStrategy.backoffSeconds(attempt) * 1000L);
        }
    }

    private static void post(final Job job, long delayMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable old = PENDING.remove(job.tag);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        final Context context = appContext;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (JOBS) {
                    if (PENDING.get(job.tag) != this) {
                        return;
                    }
                    PENDING.remove(job.tag);
                }
                Intent intent = new Intent(context, job.service)
                        .setAction(JobService.ACTION_EXECUTE)
                        .putExtra(JobService.EXTRA_TAG, job.tag);
                if (job.getExtras() != null) {
                    intent.putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
                }
                context.startService(intent);
            }
        };
        PENDING.put(job.tag, run);
        handler.postDelayed(run, delayMillis);
    }
}
