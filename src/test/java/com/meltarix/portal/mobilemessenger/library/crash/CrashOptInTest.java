/*
 * Two tests check crash reporting. The first drives the opt-in listener and the guarded Sentry
 * reporter. The second turns a log event into a Sentry breadcrumb. Each test shares process-wide
 * state: the default uncaught-exception handler, the RxJava io-scheduler hook and Sentry's static
 * client. start sets all three, and stop closes Sentry and restores the other two, so one test's
 * registration doesn't carry over into the next.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.meltarix.portal.android.optin.OptInMode;
import com.meltarix.portal.mobilemessenger.gateway.log.LogListener;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryCrashManager;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryLogAdapter;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;

import java.sql.Date;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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
    /**
     * Captured when JUnit builds the test instance, before start swaps in quiet, so stop can put
     * back the runner's own handler.
     */
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    // the handler that Sentry's hands crashes on to
    private final Thread.UncaughtExceptionHandler quiet = (thread, throwable) -> { };
    private UserPreferences settings;
    private GuardedCrashReporter reporter;

    @Before
    public void start() {
        // registration runs on the io scheduler: run it on the calling thread
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Installed before the reporter exists, so the identity checks can tell whether
        // registration replaced it.
        Thread.setDefaultUncaughtExceptionHandler(quiet);
        settings = new UserPreferences(app, PreferenceManager.getDefaultSharedPreferences(app), new AppInfo(app));
        // as the host hands the reporter to the listener
        reporter = new GuardedCrashReporter(settings, new SentryCrashManager(app));
    }

    @After
    public void stop() {
        Sentry.close();
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        RxJavaHooks.reset();
    }

    @Test
    public void registersSentryOnlyOnceCrashTrackingIsAllowed() {
        CrashTrackingPreferences crashPreferences = new CrashTrackingPreferences(app);
        CrashOptInCallbackListener listener = new CrashOptInCallbackListener(() -> crashPreferences, settings, reporter);

        // After this answer the choice is stored, but nothing is registered: no loading, and the
        // default handler is still quiet.
        listener.onResult(true, OptInMode.POPUP);
        reporter.onError(new IllegalStateException("not reported"));
        assertFalse(crashPreferences.hasNoChoice());
        assertFalse(reporter.isLoading());
        assertSame(quiet, Thread.getDefaultUncaughtExceptionHandler());

        // Registration happens here, on the calling thread because of the io hook set in start.
        listener.onLinkClick(OptInMode.POPUP);
        assertTrue(reporter.isLoading());
        Thread.UncaughtExceptionHandler sentryHandler = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(quiet, sentryHandler);
        // Zero means no crash has been recorded yet.
        assertEquals(0, crashPreferences.getAppLastCrashTime());
        // Sentry's handler records the time, then passes the crash to quiet, which does nothing,
        // so the test thread goes on.
        sentryHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(crashPreferences.getAppLastCrashTime() > 0);
    }

    @Test
    public void logEventsBecomeBreadcrumbsOfTheirLevelAndType() {
        settings.setCrashTrackingEnabled(true);
        // Registers through the reporter's crashReporter field directly, bypassing the listener;
        // the flag set above comes first.
        reporter.crashReporter.register();
        new SentryLogAdapter(() -> reporter).onLog(LogListener.LogLevel.WARNING, new Date(1000),
                LogListener.LogType.HTTP, "GET /profile", "network", Collections.singletonMap("status", "500"));

        List<Breadcrumb> breadcrumbs = Sentry.getContext().getBreadcrumbs();
        // The last breadcrumb is the one the onLog call just added.
        Breadcrumb breadcrumb = breadcrumbs.get(breadcrumbs.size() - 1);
        assertEquals(Breadcrumb.Level.WARNING, breadcrumb.getLevel());
        assertEquals(Breadcrumb.Type.HTTP, breadcrumb.getType());
        assertEquals("GET /profile", breadcrumb.getMessage());
        assertEquals("network", breadcrumb.getCategory());
        // Matches new Date(1000), 1000 ms after the epoch.
        assertEquals(1000, breadcrumb.getTimestamp().getTime());
        assertEquals("500", breadcrumb.getData().get("status"));
    }
}
