package com.meltarix.portal.mobilemessenger;

import java.lang.reflect.Field;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's own start, for tests that ask for it with {@code @Config(application = StartedApplication.class)}.
 * Robolectric creates the application once per test in one JVM, while EventBus's default bus is
 * process-wide and may be installed only once: it is cleared before MessengerApplication installs its own.
 * So are android-job's JobManager and its platform proxies, which would keep the first test's context,
 * job database and job scheduler.
 */
public class StartedApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        try {
            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
            startJobsAfresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    /** Drops android-job's process-wide JobManager and the platform proxies it caches, as a new process has none. */
    public static void startJobsAfresh() throws ReflectiveOperationException {
        Field jobManager = JobManager.class.getDeclaredField("instance");
        jobManager.setAccessible(true);
        jobManager.set(null, null);
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
    }
}
