/*
 * Runs a periodic update check through JobScheduler. schedule registers a persisted job once, and
 * each run performs the fetch on a background thread and then reports completion on the main
 * thread. The running field ties that completion to the current run, so a run the system has
 * already stopped is never finished.
 */
package tech.ixleren.voip;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ReleaseCheckJob extends JobService {
    private static final int JOB = 813;
    private JobParameters running;

    static void schedule(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // An existing pending job is left alone, so repeated calls do not reset its period.
        if (jobs.getPendingJob(JOB) != null) return;
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, ReleaseCheckJob.class))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                .build();
        jobs.schedule(job);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        running = parameters;
        new Thread(() -> {
            new UpdateCheck(getApplicationContext()).fetch();
            // Finish on the main thread, unless this run was stopped in the meantime.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running == parameters) {
                    running = null;
                    // false asks for no backoff retry; the periodic schedule still applies.
                    jobFinished(parameters, false);
                }
            });
        }, "najat-release-check").start();
        // true means the work continues after return, so jobFinished must be called later.
        return true;
    }

    /**
     * Returning true asks for the stopped run to be rescheduled; the worker thread keeps going,
     * but its completion is ignored.
     */
    @Override public boolean onStopJob(JobParameters parameters) {
        if (running == parameters) running = null;
        return true;
    }
}
