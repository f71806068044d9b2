/*
 * Stores crash opt-in state in the CRASH_TRACKING_OPT_IN shared preferences file: the user's
 * choice as an int from CrashTrackingChoice, how often the dialog was shown, an app start count
 * and the last crash time in milliseconds. Missing keys read as zero, except the choice, which
 * reads as NO_CHOICE.
 */
package com.meltarix.portal.mobilemessenger.library.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

public final class CrashTrackingPreferences {
    public final SharedPreferences preferences;

    @Inject
    public CrashTrackingPreferences(Context context) {
        this.preferences = context.getSharedPreferences("CRASH_TRACKING_OPT_IN", 0);
    }

    public final void resetAppStarts() {
        this.preferences.edit().putInt("number_of_app_starts", 0).apply();
    }

    public final void incrementDialogDisplayCount() {
        // Starts from 0 when the key is missing, so the first call stores 1.
        this.preferences.edit().putInt("dialog_display_count", this.preferences.getInt("dialog_display_count", 0) + 1).apply();
    }

    public final int getDialogDisplayCount() {
        return this.preferences.getInt("dialog_display_count", 0);
    }

    public final long getAppLastCrashTime() {
        return this.preferences.getLong("app_last_crash_time", 0);
    }

    @SuppressLint("ApplySharedPref")
    public final void setAppLastCrashTime(long time) {
        // Uses commit rather than apply, so the value is on disk when the call returns;
        // SentryCrashManager calls this while a fatal event is being built.
        this.preferences.edit().putLong("app_last_crash_time", time).commit();
    }

    public final int getNumberOfAppStarts() {
        return this.preferences.getInt("number_of_app_starts", 0);
    }

    public final void disallowCrashTracking() {
        this.preferences.edit().putInt("crash_tracking_allowed", CrashTrackingChoice.NO.value).apply();
    }

    public final boolean hasNoChoice() {
        // True on a fresh install, when the key is absent, and after resetCrashTrackingChoice.
        return this.preferences.getInt("crash_tracking_allowed", CrashTrackingChoice.NO_CHOICE.value) == CrashTrackingChoice.NO_CHOICE.value;
    }

    public final void resetCrashTrackingChoice() {
        this.preferences.edit().putInt("crash_tracking_allowed", CrashTrackingChoice.NO_CHOICE.value).apply();
    }

    /**
     * The int value is what gets persisted; value is package-private so CrashOptInCallbackListener
     * can write YES directly.
     */
    enum CrashTrackingChoice {
        YES(1),
        NO(0),
        NO_CHOICE(-1);
        
        int value;

        CrashTrackingChoice(int value) {
            this.value = value;
        }
    }
}
