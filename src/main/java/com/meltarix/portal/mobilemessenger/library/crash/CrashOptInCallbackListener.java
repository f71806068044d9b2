/*
 * Handles the user's answers in the crash-reporting opt-in dialog, which reports one of two modes:
 * MODE_TWO events are tracked under bottomupdialog labels and MODE_ONE events under popupdialog
 * labels. Agreeing sets the user crash-tracking flag, stores YES in the opt-in preferences and
 * then registers the wrapped CrashReporter on an IO thread. Declining can store NO, and several
 * MODE_ONE paths reset the stored last crash time to zero. Preferences are reached through a
 * dagger.Lazy, so CrashTrackingPreferences is only built on first use.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.android.optin.OptInCallback;
import com.meltarix.portal.android.optin.OptInMode;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Inject;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class CrashOptInCallbackListener implements OptInCallback {
    private final dagger.Lazy<CrashTrackingPreferences> preferencesProvider;
    private final UserPreferences settings;
    /**
     * Registration happens only when this is a GuardedCrashReporter; any other ResultHandler just
     * receives setLoading(true).
     */
    private final ResultHandler crashReporter;

    @Inject
    public CrashOptInCallbackListener(dagger.Lazy<CrashTrackingPreferences> preferencesProvider, UserPreferences userPreferences, ResultHandler crashReporter) {
        this.preferencesProvider = preferencesProvider;
        this.settings = userPreferences;
        this.crashReporter = crashReporter;
    }

    @Override
    public final void onButtonClick(int mode) {
        if (mode == OptInMode.MODE_TWO) {
            Analytics.trackEvent("event.crashreport", "bottomupdialog.view");
        } else if (mode == OptInMode.MODE_ONE) {
            Analytics.trackEvent("event.crashreport", "popupdialog.view");
        }
    }

    @Override
    public final void onLinkClick(int mode) {
        if (mode == OptInMode.MODE_TWO) {
            Analytics.trackEvent("event.crashreport", "bottomupdialog.agree");
        } else if (mode == OptInMode.MODE_ONE) {
            Analytics.trackEvent("event.crashreport", "popupdialog.agree");
            // Resets the stored crash time with a synchronous commit; agreeing in MODE_TWO leaves
            // the stored time as it is.
            this.preferencesProvider.get().setAppLastCrashTime(0);
        }
        // Runs for any mode, including values that match neither constant; the flag is set here on
        // the calling thread and set again inside enableCrashReporting.
        this.settings.setCrashTrackingEnabled(true);
        this.preferencesProvider.get().preferences.edit().putInt("crash_tracking_allowed", CrashTrackingPreferences.CrashTrackingChoice.YES.value).apply();
        // Registration runs on the IO scheduler so the caller is not blocked, and an exception
        // from register reaches logEnableError instead of propagating to the caller.
        Completable.fromAction(() -> enableCrashReporting()).subscribeOn(Schedulers.io()).subscribe(() -> logEnabled(), CrashOptInCallbackListener::logEnableError);
    }

    @Override
    public final void onResult(boolean doNotShowAgain, int mode) {
        if (mode == OptInMode.MODE_TWO) {
            this.preferencesProvider.get().disallowCrashTracking();
            Analytics.trackEvent("event.crashreport", "bottomupdialog.disagree");
        } else if (mode == OptInMode.MODE_ONE) {
            // In MODE_ONE the stored choice is left unchanged unless the user asked not to see the
            // dialog again.
            if (doNotShowAgain) {
                this.preferencesProvider.get().disallowCrashTracking();
            }
            this.preferencesProvider.get().setAppLastCrashTime(0);
            Analytics.trackEvent("event.crashreport", "popupdialog.disagree");
        }
    }

    @Override
    public final void onNegativeClick(int mode) {
        if (mode == OptInMode.MODE_TWO) {
            Analytics.trackEvent("event.crashreport", "bottomupdialog.dismiss");
        } else if (mode == OptInMode.MODE_ONE) {
            // Dismissal in MODE_ONE tracks no analytics event; it only resets the crash time.
            this.preferencesProvider.get().setAppLastCrashTime(0);
        }
    }

    @Override
    public final void onPositiveClick(int mode) {
        if (mode == OptInMode.MODE_TWO) {
            Analytics.trackEvent("event.crashreport", "bottomupdialog.privacy.click");
        } else if (mode == OptInMode.MODE_ONE) {
            Analytics.trackEvent("event.crashreport", "popupdialog.privacy.click");
        }
    }

    @Override
    public final void onDismiss() {
        Analytics.trackEvent("event.crashreport", "popupdialog.shownomore.click");
    }

    private void enableCrashReporting() {
        // For a GuardedCrashReporter this writes the user crash-tracking flag, which gates every
        // later report.
        this.crashReporter.setLoading(true);
        if (this.crashReporter instanceof GuardedCrashReporter) {
            ((GuardedCrashReporter) this.crashReporter).crashReporter.register();
        }
    }

    private static void logEnabled() {
        Logger2.debug2("OptInCallbackListener", "Crash tracking enabled");
    }

    private static void logEnableError(Throwable e) {
        Logger2.error("OptInCallbackListener", "Error while enabling Crash Tracker", e);
    }
}
