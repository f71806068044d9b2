/*
 * Maps the job tag "BrainURLSender" to a new BrainUrlSenderJob and returns null for any other tag.
 */
package com.meltarix.portal.brain;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.Job;

public final class BrainJobCreator implements JobCreator {

    @Override
    public final Job create(String tag) {

        switch (tag) {

            case "BrainURLSender":
                return new BrainUrlSenderJob();

        }

        return null;
    }

}
