/*
 * Wraps a CrashReporter and forwards breadcrumbs and handled errors to it only while the
 * crash-tracking setting in UserPreferences is on, rechecking that setting on every call. The
 * ResultHandler loading flag is reused as that same setting.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.android.lib.cache.entry.CacheMetadata;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

public final class GuardedCrashReporter implements ResultHandler {
    private final UserPreferences settings;
    /**
     * Public and mutable; CrashOptInCallbackListener reaches through it to call register.
     */
    public CrashReporter crashReporter;

    public GuardedCrashReporter(UserPreferences userPreferences, CrashReporter crashReporter) {
        this.settings = userPreferences;
        this.crashReporter = crashReporter;
    }

    @Override
    public final void onResult(CacheMetadata cacheMetadata) {
        if (this.settings.isCrashTrackingEnabled()) {
            this.crashReporter.report(cacheMetadata);
        }
    }

    @Override
    public final void onErrorWithMessage(Throwable throwable, String message) {
        if (this.settings.isCrashTrackingEnabled()) {
            this.crashReporter.report(throwable, message);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        if (this.settings.isCrashTrackingEnabled()) {
            // An empty description is sent when none was given.
            onErrorWithMessage(throwable, "");
        }
    }

    @Override
    public final boolean isLoading() {
        // Not a loading state: reading and setting this flag reads and writes the crash-tracking
        // setting.
        return this.settings.isCrashTrackingEnabled();
    }

    @Override
    public final void setLoading(boolean enabled) {
        this.settings.setCrashTrackingEnabled(enabled);
    }
}
