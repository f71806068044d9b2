/*
 * Job factory for the android-job library. The tag "PushTokenRenewerTask" yields a new
 * PushTokenRenewerJob, and any other tag returns null, so this creator builds no other job.
 */
package com.meltarix.portal.mobilemessenger.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.meltarix.portal.mobilemessenger.pushservice.PushTokenRenewerJob;

public final class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "PushTokenRenewerTask":
                return new PushTokenRenewerJob();

            default:
                return null;
        }
    }
}
