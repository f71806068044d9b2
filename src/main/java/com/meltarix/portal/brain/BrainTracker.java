/*
 * Holds the shared database, registers the job creator with the given JobManager and, on flush,
 * schedules the sender job. BrainTrackerConfig bundles a context, a URL creator, a URL limit
 * defaulting to 1000 and a debug flag, while the constructor here takes its parts directly.
 */
package com.meltarix.portal.brain;

import android.content.Context;
import android.util.Log;

import com.evernote.android.job.JobManager;

public final class BrainTracker {

    public static final class BrainTrackerConfig {

        public final Context context;
        public final BaseUrlCreator urlCreator;
        public int urlLimit = 1000;
        public boolean debug = false;
        public JobManager jobManager;

        public BrainTrackerConfig(Context context, BaseUrlCreator urlCreator) {
            this.context = context;
            this.urlCreator = urlCreator;
        }

    }

    private static final String TAG = "BrainTracker";

    public final BrainDatabase database;

    private final boolean debug;

    public BrainTracker(BrainDatabase brainDatabase,
                        JobManager jobManager,
                        boolean debug) {
        database = brainDatabase;
        this.debug = debug;
        // Only the first JobManager passed in anywhere is kept, and later trackers reuse it.
        JobManagerSingleton.create(jobManager);
    }

    public final void flush() {
        log("Flushing all collected events");
        BrainUrlSenderJob.schedule(debug);
    }

    public final void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

}
