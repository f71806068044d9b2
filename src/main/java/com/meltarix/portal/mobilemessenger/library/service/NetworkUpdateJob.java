/*
 * Job that handles push payloads through NotificationService once the library is initialized.
 * schedule queues a job tagged network-background-update. That job needs a connected network, runs
 * within 1 ms to 1 s, and carries the payload as transient extras. handlePush processes a payload
 * at once instead. onRunJob passes the job to NotificationService.runJob, and it re-queues through
 * schedule when a no-network-background-update job asks to be rescheduled.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.JobRequest;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public class NetworkUpdateJob extends Job {

    public static final String TAG = "m";

    /**
     * Upper end of the execution window; the lower end is 1 ms.
     */
    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    public static void schedule(Bundle bundle) {
        Logger2.debug2(TAG, "Scheduling one push notification task when network is available");

        JobRequest.Builder jobRequestBuilder = new JobRequest.Builder("network-background-update");

        // A null or empty bundle sends Bundle.EMPTY. Otherwise a copy is attached, so later
        // changes to the caller's bundle do not reach the job.
        boolean isPeriodic = bundle != null && !bundle.isEmpty();

        jobRequestBuilder.setTransientExtras(isPeriodic ? new Bundle(bundle) : Bundle.EMPTY);
        JobRequest.Builder request = jobRequestBuilder.setExecutionWindow(1, MAX_DELAY_MILLIS);
        request.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        // With requirements enforced, the job waits for a connected network instead of running
        // without one.
        request.setRequirementsEnforced(true);
        request.build().schedule();
    }

    public static void handlePush(Bundle bundle) {
        Logger2.debug2(TAG, "Handling new push: " + bundle);
        // Before initialization, the push is dropped without scheduling anything.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            MessengerLibrary.INSTANCE.getComponent().getNotificationService().process(bundle);
        }
    }

    @Override
    public final Job.Result onRunJob(Job.Params work) {
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            Job.Result result = MessengerLibrary.INSTANCE.getComponent().getNotificationService().runJob(work);
            // Only the no-network tag is turned into a network-bound job. A RESCHEDULE from a
            // network-background-update job is returned unchanged.
            if (result == Job.Result.RESCHEDULE && "no-network-background-update".equals(work.getTag())) {
                Logger2.debug2(TAG, "Rescheduling task on network available");
                schedule(work.getTransientExtras());
                // SUCCESS ends the current job, since the newly scheduled one takes over its
                // payload.
                return Job.Result.SUCCESS;
            }
            return result;
        } else {
            // When the library is not initialized, the job asks to run again later.
            return Job.Result.RESCHEDULE;
        }
    }
}
