package com.meltarix.portal.mobilemessenger.library.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.meltarix.portal.android.optin.OptInMode;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryCrashManager;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import io.sentry.Sentry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The crash opt-in popup's answer decides whether the guarded reporter registers Sentry (DSN
 * noop://localhost/1); once registered, a crash records its time.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashOptInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stop() {
        Sentry.close();
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        RxJavaHooks.reset();
    }

    @Test
    public void registersSentryOnlyOnceCrashTrackingIsAllowed() {
        // registration runs on the io scheduler: run it on the calling thread
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // the handler that Sentry's hands crashes on to
        Thread.UncaughtExceptionHandler quiet = (thread, throwable) -> { };
        Thread.setDefaultUncaughtExceptionHandler(quiet);
        CrashTrackingPreferences crashPreferences = new CrashTrackingPreferences(app);
        UserPreferences settings = new UserPreferences(app, PreferenceManager.getDefaultSharedPreferences(app), new AppInfo(app));
        // as the host hands the reporter to the listener
        GuardedCrashReporter reporter = new GuardedCrashReporter(settings, new SentryCrashManager(app));
        CrashOptInCallbackListener listener = new CrashOptInCallbackListener(() -> crashPreferences, settings, reporter);

        listener.onResult(true, OptInMode.POPUP);
        reporter.onError(new IllegalStateException("not reported"));
        assertFalse(crashPreferences.hasNoChoice());
        assertFalse(reporter.isLoading());
        assertSame(quiet, Thread.getDefaultUncaughtExceptionHandler());

        listener.onLinkClick(OptInMode.POPUP);
        assertTrue(reporter.isLoading());
        Thread.UncaughtExceptionHandler sentryHandler = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(quiet, sentryHandler);
        assertEquals(0, crashPreferences.getAppLastCrashTime());
        sentryHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(crashPreferences.getAppLastCrashTime() > 0);
    }
}
