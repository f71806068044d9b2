package com.meltarix.portal.brain;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.c_2;

public final class BrainJobCreator implements JobCreator {

    @Override
    public final c_2 a(String tag) {

        // Only the "BrainURLSender" tag yields a job; any other tag returns null.
        switch (tag) {

            case "BrainURLSender":
                return new BrainUrlSenderJob();

        }

        return null;
    }

}
