/*
 * One-time job that scheduleOneTimeRun queues with a fixed agenda version in its extras. onRunJob
 * passes the params to the library component's update clean-up task. While the library is not
 * initialized, it reports SUCCESS without doing any work.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public class UpdateCleanUpJob extends Job {
    private static final String TAG = "ab";

    private static final long RUN_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(100);

    public static void scheduleOneTimeRun() {
        Logger2.info(TAG, "Scheduling one time task");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // This key is the one AgendaResetTask reads its version from.
        extras.putInt(AgendaResetTask.EXTRA_RESET_AGENDA_VERSION, 102500000);
        JobRequest.Builder jobBuilder = new JobRequest.Builder("UpdateCleanUpJob");
        jobBuilder.setRequiredNetworkType(JobRequest.NetworkType.ANY);
        // The job runs between 1 ms and 100 seconds after scheduling, on any network.
        jobBuilder.setExecutionWindow(1, RUN_DELAY_MILLIS).setExtras(extras).build().schedule();
    }

    @Override
    public final Job.Result onRunJob(Job.Params params) {
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getUpdateCleanUpTask().runJob(params);
        }
        return Job.Result.SUCCESS;
    }
}
