/*
 * Extends the default wipe with the feedback preference file and the PushTokenRenewerTask job tag.
 * clearAll queues that tag's cancellation and deletes that file first, then runs the inherited
 * wipe. The inherited handleCorruptedKey also reaches this override, because it calls clearAll.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public final class FeedbackEmergencyCleaner extends DefaultEmergencyCleaner {

    static final Set<String> feedbackPreferencesToClear = new HashSet<>();
    static final Set<String> feedbackJobTags = new HashSet<>();

    static {
        feedbackPreferencesToClear.add("feedback_tracking_info");

        feedbackJobTags.add("PushTokenRenewerTask");
    }

    @Inject
    public FeedbackEmergencyCleaner(Context context, CacheManager keyManager, JobManagerProvider jobService) {
        super(context, keyManager, jobService);
    }

    @Override
    public final void clearAll() {
        cancelJobsAsync(feedbackJobTags);
        deletePreferences(feedbackPreferencesToClear);
        super.clearAll();
    }
}
