/*
 * Runs a push-token registration as a background job. It reads the token from the job extras and
 * passes it to the registrar, then turns the registrar's result into a job result that tells the
 * job library whether to try again.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.push.PushRegistrar;

import javax.inject.Inject;

public final class PushTokenJob implements JobTask {

    private final PushRegistrar store;

    @Inject
    public PushTokenJob(PushRegistrar store) {
        this.store = store;
    }

    @Override
    public final Job.Result runJob(Job.Params jobRequest) {
        PersistableBundleCompat extras = jobRequest.getExtras();

        // An uninitialized library sends the job back to be run again later instead of failing it.
        if (!MessengerLibrary.INSTANCE.isInitialized()) {
            return Job.Result.RESCHEDULE;
        }

        String token = extras.getString("push_token", null);
        // A request without a "push_token" extra can't succeed on a later attempt, so it fails at
        // once.
        if (token == null) {
            return Job.Result.FAILURE;
        }

        // Only SEND_FAILED leads to another attempt. Any other outcome besides SUCCESS ends the job as
        // failed.
        switch (store.registerToken(token)) {
            case SUCCESS:
                return Job.Result.SUCCESS;
            case SEND_FAILED:
                return Job.Result.RESCHEDULE;
            default:
                return Job.Result.FAILURE;
        }
    }
}
