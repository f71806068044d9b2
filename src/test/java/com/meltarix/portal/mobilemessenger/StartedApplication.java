package com.meltarix.portal.mobilemessenger;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's own start, for tests that ask for it with {@code @Config(application = StartedApplication.class)}.
 * Robolectric creates the application once per test in one JVM, while EventBus's default bus is
 * process-wide and may be installed only once: it is cleared before MessengerApplication installs its own.
 */
public class StartedApplication extends MessengerApplication {

    @Override
    public void onCreate() {
        try {
            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
