/*
 * Keeps the push registration state in SharedPreferences: the registration id, the app version
 * code it was stored under, and whether it was sent to the server. getRegistrationId treats an id
 * stored under a different version code as absent. After an app update it therefore returns ""
 * until the stored version matches again.
 */
package com.meltarix.portal.mobilemessenger.library.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import javax.inject.Inject;

public final class PushRegistrationStore {

    public final SharedPreferences preferences;
    private final AppInfo appInfo;

    @Inject
    public PushRegistrationStore(final SharedPreferences preferences, final AppInfo appInfo) {
        this.preferences = preferences;
        this.appInfo = appInfo;
    }

    public final String getRegistrationId() {
        final String registrationId = preferences.getString("PUSH.REGISTRATION_ID", "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Example: an id stored with version 12 while the app is at 13 gives ""; a missing version
        // key reads as 0, so it only matches a version code of 0.
        final int registeredVersion = getRegisteredAppVersion();
        final int currentVersion = appInfo.getVersionCode();
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    private int getRegisteredAppVersion() {
        return preferences.getInt("PUSH.REGISTRATION_ID_APP_VERSION", 0);
    }

    /**
     * apply writes in the background, so a crash right after the call can lose the change.
     */
    public final void setSentToServer(final boolean value) {
        preferences.edit().putBoolean("PUSH.SENT_TO_SERVER", value).apply();
    }

    public final boolean isSentToServer() {
        return preferences.getBoolean("PUSH.SENT_TO_SERVER", false);
    }

    /**
     * commit writes synchronously, so all three keys are gone when this returns, unlike the
     * apply-based setter above.
     */
    @SuppressLint("ApplySharedPref")
    public final void clearPushRegistration() {
        preferences.edit()
                .remove("PUSH.SENT_TO_SERVER")
                .remove("PUSH.REGISTRATION_ID")
                .remove("PUSH.REGISTRATION_ID_APP_VERSION")
                .commit();
    }
}
