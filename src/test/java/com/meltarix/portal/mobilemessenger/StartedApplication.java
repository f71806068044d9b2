package com.meltarix.portal.mobilemessenger;

import java.lang.reflect.Field;
import java.util.Collection;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.meltarix.portal.brain.JobManagerSingleton;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's own start, for tests that ask for it with {@code @Config(application = StartedApplication.class)}.
 * Robolectric creates the application once per test in one JVM, while EventBus's default bus is
 * process-wide and may be installed only once: it is cleared before MessengerApplication installs its own.
 * So are android-job's JobManager and its platform proxies, which would keep the first test's context,
 * job database and job scheduler, and the tracker's JobManagerSingleton, which holds such a JobManager.
 * Analytics' process-wide trackers are dropped with them: every earlier test's app's tracker would go on
 * taking each event and scheduling sender jobs into this test's JobManager (over a thousand in a full
 * run), among which this app's own jobs were seen to go missing.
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

    /** Drops android-job's process-wide JobManager, the platform proxies it caches, the tracker's hold on it and the app's trackers, as a new process has none. */
    public static void startJobsAfresh() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {JobManager.class, JobManagerSingleton.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        for (String trackers : new String[] {"trackers", "pendingTrackers"}) {
            Field field = Analytics.class.getDeclaredField(trackers);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).clear();
        }
    }
}
