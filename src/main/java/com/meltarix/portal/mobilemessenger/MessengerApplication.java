/*
 * Runs app startup: it installs the default EventBus, builds the dependency component and injects
 * this object, registers job creators, sets up the messenger library and then sets up crash
 * reporting on a pooled thread. The order in onCreate matters because threadPool and crashReporter
 * are only set after injectMessengerApplication runs. The app's component is stored in the
 * library, which is why getAppComponent can cast the library component to the app type. It also
 * times startup and, depending on a stored preference, schedules push token renewal.
 */
package com.meltarix.portal.mobilemessenger;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.mobilemessenger.di.component.AppComponent;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.host.FcmHostApi;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.GuardedCrashReporter;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.pushservice.PushTokenRenewerJob;
import com.meltarix.portal.mobilemessenger.service.AppJobCreator;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import dagger.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class MessengerApplication extends MultiDexApplication implements AppComponentHolder {

    public static final String TAG = "Messenger";

    /**
     * Lazy, so the reporter is created on the first get(), which happens on the thread pool in
     * initCrashReporting rather than during onCreate.
     */
    @Inject
    public Lazy<ResultHandler> crashReporter;

    @Inject
    @Named("CachedExecutor")
    public ExecutorService threadPool;

    @Override
    public void onCreate() {
        // The span from start to end covers EventBus setup, component creation and injection; the
        // second logged figure covers the rest up to the log call.
        long start = System.currentTimeMillis();
        super.onCreate();

        // configure the EventBus builder
        EventBusBuilder eventBus = EventBus.builder();
        // Both logging options must be set before installDefaultEventBus, which must run before
        // anything calls EventBus.getDefault().
        eventBus.logNoSubscriberMessages(false);
        eventBus.logSubscriberExceptions(false);
        eventBus.installDefaultEventBus();

        AppComponent injector = AppComponent.Factory.create(this);
        // Fills crashReporter and threadPool, which onCreate uses further down.
        injector.injectMessengerApplication(this);


        long end = System.currentTimeMillis();
        JobManager.create(this).addJobCreator(new AppJobCreator());

        MessengerLibrary library = MessengerLibrary.INSTANCE;
        FcmHostApi hostApi = new FcmHostApi(this);
        // The library builds its own component only when the injector is null; otherwise it shares
        // the app's component.
        library.component = injector == null ? MessengerLibrary.createComponent(this, hostApi) : injector;
        JobManager.create(this).addJobCreator(new com.meltarix.portal.mobilemessenger.library.service.AppJobCreator());
        library.init(this, hostApi);

        // Crash reporting setup runs off the main thread, so creating the reporter does not delay
        // startup.
        threadPool.submit(this::initCrashReporting);
        Logger2.debug2(MessengerApplication.TAG, "App startup/init times: "
                + (end - start) + "+" + (System.currentTimeMillis() - end) + " ms");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Token renewal is scheduled when this boolean preference is true, and also when it has
        // never been set, because the default is true.
        if (preferences.getBoolean(getApplicationContext().getString(
                R.string.preference_disable_receiving_notification), true)) {
            PushTokenRenewerJob.scheduleTokenRenewal();
        }
    }

    private void initCrashReporting() {
        ResultHandler reporter = crashReporter.get();
        // Only a GuardedCrashReporter gets any setup; any other reporter is left as it is.
        if (reporter instanceof GuardedCrashReporter) {
            GuardedCrashReporter guardedCrashReporter = (GuardedCrashReporter) reporter;
            // While the reporter is loading, its inner reporter is registered; otherwise a handler
            // is chained in front of the current default handler.
            if (guardedCrashReporter.isLoading()) {
                guardedCrashReporter.crashReporter.register();
            } else {
                // The replacement handler records the last crash time, then passes the crash on.
                Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                    handleUncaughtException(thread, throwable);
                    // Calling the previous handler after recording the time keeps the platform's
                    // existing crash handling.
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                });
            }
        }
    }

    private void handleUncaughtException(Thread thread, Throwable throwable) {
        // Stores the current wall-clock time in milliseconds as the time of the last crash.
        CrashTrackingPreferences preferences = new CrashTrackingPreferences(getApplicationContext());
        preferences.setAppLastCrashTime(System.currentTimeMillis());
    }

    @Override
    public AppComponent getAppComponent() {
        // The cast holds when the library component is the app's AppComponent, as onCreate sets it
        // when the injector is non-null.
        return (AppComponent) getLibComponent();
    }

    public com.meltarix.portal.mobilemessenger.library.di.AppComponent getLibComponent() {
        return MessengerLibrary.INSTANCE.getComponent();
    }
}
