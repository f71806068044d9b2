/*
 * Keeps one process-wide JobManager and registers BrainJobCreator with it once, when the first
 * create call builds the instance. Later create calls return the existing instance and ignore
 * their argument. get and getJobManager throw IllegalStateException until create has run, so
 * cancelAll in the sender job depends on a tracker being constructed first.
 */
package com.meltarix.portal.brain;

import com.evernote.android.job.JobManager;

public class JobManagerSingleton {

    private static volatile JobManagerSingleton instance = null;

    private final JobManager jobManager;

    private JobManagerSingleton(JobManager jobManager) {
        this.jobManager = jobManager;
        jobManager.addJobCreator(new BrainJobCreator());
    }

    public static JobManagerSingleton create(JobManager jobManager) {
        if (instance == null) {
            synchronized (JobManagerSingleton.class) {
                if (instance == null) {
                    instance = new JobManagerSingleton(jobManager);
                }
            }
        }

        return instance;
    }

    public static JobManagerSingleton get() {
        if (instance == null) {
            synchronized (JobManagerSingleton.class) {
                if (instance == null) {
                    // The lock only rechecks here and never creates an instance.
                    throw new IllegalStateException("You need to call create() at least once to create the singleton");
                }
            }
        }

        return instance;
    }

    public static JobManager getJobManager() {
        if (instance == null) {
            throw new IllegalStateException("You need to call create() at least once to create the singleton");
        }

        return instance.jobManager;
    }

}
