/*
 * Job that runs ContactService's connectivity check once the library is initialized. schedule
 * queues one job that needs a connected network, runs 10 to 15 seconds later, and replaces any
 * pending job with the same tag. process cancels that job on the io scheduler and logs the
 * outcome.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.schedulers.Schedulers;

public class PresenceOfflineJob extends Job {

    private static final long INITIAL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(15);

    @Override
    public final Job.Result onRunJob(Job.Params work) {
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            // Returns whatever ContactService decides. Before initialization the job returns
            // FAILURE, which ends it without a retry.
            return MessengerLibrary.INSTANCE.getComponent().getContactService().runJob(work);
        } else {
            return Job.Result.FAILURE;
        }
    }

    public static void schedule() {
        JobRequest.Builder builder = new JobRequest.Builder("PresenceOfflineTaskService")
                .setExecutionWindow(INITIAL_DELAY_MILLIS, MAX_DELAY_MILLIS);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setUpdateCurrent(true);
        // With requirements enforced, the job waits for a connected network instead of running
        // without one.
        builder.setRequirementsEnforced(true);
        builder.build().schedule();
    }

    /**
     * Returns at once, and the cancel runs later on the io scheduler. A schedule call made right
     * after this may therefore be cancelled as well.
     */
    static void process(JobManagerProvider provider) {
        Completable.fromAction(() -> {
            cancelJobs(provider);
        }).subscribeOn(Schedulers.io())
                .subscribe(PresenceOfflineJob::onCanceled, PresenceOfflineJob::onError);
    }

    private static void onCanceled() {
        Logger2.debug2("PresenceOfflineTaskService", "Job canceled");
    }

    private static void onError(Throwable e) {
        Logger2.error("PresenceOfflineTaskService", e.getMessage());
    }


    private static void cancelJobs(JobManagerProvider provider) {
        JobManager.instance().cancelAllForTag("PresenceOfflineTaskService");
    }
}
