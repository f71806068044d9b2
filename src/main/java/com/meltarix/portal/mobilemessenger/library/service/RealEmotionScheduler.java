/*
 * Schedules the Real Emotion sync through the job library, either as a one-off run or as a daily
 * periodic run. Both kinds need a connected network and share the tag "real-emotion-sync-one-run".
 * Before a request is built, pending requests of that tag and of the same kind are cancelled,
 * while requests of the other kind stay. When a request fires, onRunJob passes it to the sync task
 * taken from the library component.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the Real Emotion sync job and hands its execution to the sync task of the library component.
 */
public class RealEmotionScheduler extends Job {

    private static final String TAG = RealEmotionScheduler.class.getSimpleName();
    private static final long PERIODIC_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1L);
    private static final long FLEX_MILLIS = TimeUnit.SECONDS.toMillis(5L);

    public static void scheduleOneTime() {

        Logger2.debug2(TAG, "Scheduling one time task");

        JobRequest.Builder builder = new JobRequest.Builder("real-emotion-sync-one-run");
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        // The one-off run may start anywhere between 1 ms and FLEX_MILLIS (5,000 ms) after
        // scheduling, once the network requirement is met.
        JobRequest.Builder windowed = builder.setExecutionWindow(1L, FLEX_MILLIS);
        cancelPending(false);
        windowed.setUpdateCurrent(false);
        windowed.setRequirementsEnforced(true);
        windowed.build().schedule();
    }

    public static void schedulePeriodic() {
        Logger2.debug2(TAG, "Scheduling periodic task");

        JobRequest.Builder builder = new JobRequest.Builder("real-emotion-sync-one-run");
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        // Runs once per day (86,400,000 ms), with a 60-minute flex window in which the job library
        // may start each run.
        JobRequest.Builder periodic = builder.setPeriodic(PERIODIC_INTERVAL_MILLIS, TimeUnit.MINUTES.toMillis(60L));
        cancelPending(true);
        periodic.setUpdateCurrent(false);
        periodic.setRequirementsEnforced(true);
        periodic.build().schedule();
    }

    /**
     * Cancels only those requests for the shared tag whose periodic flag equals the argument.
     * scheduleOneTime passes false, so a pending periodic run survives; schedulePeriodic passes
     * true, so a pending one-off run survives.
     */
    private static void cancelPending(boolean periodic) {
        JobManager manager = JobManager.instance();
        for (JobRequest request : manager.getAllJobRequestsForTag("real-emotion-sync-one-run")) {
            if (request.isPeriodic() == periodic) {
                manager.cancel(request.getJobId());
            }
        }
    }

    @Override
    public final Job.Result onRunJob(Job.Params jobRequest) {
        // Without an initialized library there is no component to delegate to, so the run ends as
        // FAILURE and is not retried.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary
                    .INSTANCE
                    .getComponent()
                    .getEmotionSyncJob()
                    .runJob(jobRequest);
        }

        return Job.Result.FAILURE;
    }

}
