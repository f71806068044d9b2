/*
 * Queues and runs the upload of a push token. scheduleUpload stores the token in the persisted
 * extras of a job that needs a connected network and runs within 1 ms to 5 s. It replaces any
 * pending upload job. onRunJob hands the job to the library's push upload task.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public final class PushUploadJob extends Job {

    private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

    public static void scheduleUpload(String token) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("push_token", token);
        JobRequest.Builder builder = new JobRequest.Builder("push-upload");
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        JobRequest.Builder request = builder.setExecutionWindow(1, DELAY_MILLIS);
        request.setUpdateCurrent(true);
        request.setRequirementsEnforced(true);
        // The extras are copied into a new bundle before being attached to the request.
        request.setExtras(new PersistableBundleCompat(extras));
        request.build().schedule();
    }

    @Override
    public final Job.Result onRunJob(Job.Params work) {
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getPushUploadTask().runJob(work);
        } else {
            // Before initialization the job returns FAILURE, so this job does not upload the
            // token.
            return Job.Result.FAILURE;
        }
    }
}
