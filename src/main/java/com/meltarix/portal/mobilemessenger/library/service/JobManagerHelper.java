package com.meltarix.portal.mobilemessenger.library.service;

/**
 * Job housekeeping at logout.
 */
public final class JobManagerHelper {
    private JobManagerHelper() {
    }

    /**
     * Cancels every scheduled and running job, so nothing of the old account runs after logout.
     */
    public static void reset(JobManagerProvider provider) {
        provider.getJobManager().cancelAll();
    }
}
