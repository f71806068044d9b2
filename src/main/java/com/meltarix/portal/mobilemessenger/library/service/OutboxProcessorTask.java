/*
 * Job that runs MessageService for the outbox and schedules its two kinds of follow-up run.
 * scheduleOnNetwork queues a job that needs a connected network and runs within 3 to 60 seconds.
 * scheduleRetry queues a job on any network after retryCount seconds and stores the count in
 * persisted extras. Both skip scheduling when a pending no-network retry already has an equal or
 * higher count. process cancels both tags on the io scheduler.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class OutboxProcessorTask extends Job {

    private static final long INITIAL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);
    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);

    public static void scheduleOnNetwork() {
        // Any pending no-network retry whose count is 0 or more blocks the network job. A request
        // without the extra reads as -1 and does not block it.
        if (isRetryScheduled(0)) {
            Logger2.debug2("OutboxProcessorTaskService", "Not rescheduling with retryCount 0");
            return;
        }

        JobRequest.Builder builder = new JobRequest.Builder("OutboxProcessorTaskService");
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        JobRequest.Builder request = builder.setExecutionWindow(INITIAL_DELAY_MILLIS, MAX_DELAY_MILLIS);
        // setUpdateCurrent replaces a pending job with the same tag rather than adding a second
        // one.
        request.setUpdateCurrent(true);
        request.setRequirementsEnforced(true);
        request.build().schedule();
    }

    public static void scheduleRetry(int retryCount) {
        if (isRetryScheduled(retryCount)) {
            Logger2.debug2("OutboxProcessorTaskService", "Not rescheduling with retryCount " + retryCount);
            return;
        }
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt("RETRY_COUNT_KEY", retryCount);
        JobRequest.Builder builder = new JobRequest.Builder("OutboxProcessorTaskServiceNoNetwork");
        // Uses ANY network type and does not enforce requirements, so the network state does not
        // hold this retry back.
        builder.setRequiredNetworkType(JobRequest.NetworkType.ANY);
        JobRequest.Builder request = builder
                .setExecutionWindow(TimeUnit.SECONDS.toMillis(retryCount), TimeUnit.SECONDS.toMillis(retryCount) + 1)
                .setExtras(extras);
        request.setUpdateCurrent(true);
        request.build().schedule();
    }

    private static boolean isRetryScheduled(int retryCount) {
        // a pending retry with an equal or higher count makes a new one unnecessary
        for (JobRequest jobrequest : JobManager.instance()
                .getAllJobRequestsForTag("OutboxProcessorTaskServiceNoNetwork")) {
            // A request without the extra reads as -1, so it never meets a count of 0 or more.
            Logger2.debug2("OutboxProcessorTaskService", "Existing job, " + jobrequest.getExtras().getInt("RETRY_COUNT_KEY", -1));
            if (jobrequest.getExtras().getInt("RETRY_COUNT_KEY", -1) >= retryCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once; the cancellation runs later on the io scheduler, and its outcome is only
     * logged.
     */
    public static void process(JobManagerProvider provider) {
        Completable.fromAction(() -> {
            cancelJobs(provider);
        })
                .subscribeOn(Schedulers.io())
                .subscribe(OutboxProcessorTask::onCanceled, OutboxProcessorTask::onError);
    }

    private static void onCanceled() {
        Logger2.debug2("OutboxProcessorTaskService", "Job canceled");
    }

    private static void onError(Throwable e) {
        Logger2.error("OutboxProcessorTaskService", e.getMessage());
    }

    @Override
    public final Job.Result onRunJob(Job.Params work) {
        // Before initialization the job returns FAILURE rather than asking to run again.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getMessageService().runJob(work);
        } else {
            return Job.Result.FAILURE;
        }
    }

    private static void cancelJobs(JobManagerProvider provider) {
        // Removes both the network-bound jobs and the no-network retry jobs.
        JobManager.instance().cancelAllForTag("OutboxProcessorTaskService");
        JobManager.instance().cancelAllForTag("OutboxProcessorTaskServiceNoNetwork");
    }
}
