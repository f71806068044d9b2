/*
 * Wraps one SharedPreferences instance that holds the user's tokens and id, a generated client id,
 * sync markers and feature flags, each stored under its name in Keys. Most setters use apply,
 * which writes in the background, while setShowLinkPreview uses commit. Construction also starts a
 * background migration that copies an agenda sync version from the default preferences.
 */
package com.meltarix.portal.mobilemessenger.library.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;
import java.util.Locale;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class UserPreferences implements Labeled {
    public final Context context;
    public final SharedPreferences preferences;
    private final AppInfo appInfo;

    public UserPreferences(final Context context, final SharedPreferences preferences, final AppInfo appInfo) {
        this.context = context;
        this.preferences = preferences;
        this.appInfo = appInfo;
        // Fire-and-forget on the io scheduler: the constructor returns before the copy, so a
        // getAgendaSyncVersion call right after construction may still return "".
        Completable.fromAction(this::migrateAgendaSyncVersion)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    // Copies the agenda sync version from the default preferences if none is stored yet.
    private void migrateAgendaSyncVersion() {
        // Only fills an empty value, so a version already stored here is never overwritten, and
        // running it again changes nothing.
        String value = getAgendaSyncVersion();
        if (value.isEmpty()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            value = prefs.getString("VERSION", "");
            if (!value.isEmpty()) {
                setAgendaSyncVersion(value);
            }
        }
    }

    public final String getToken() {
        return preferences.getString(Keys.TOKEN, null);
    }

    public final void setToken(final String token) {
        // Passing null removes the key in SharedPreferences, which makes isLoggedIn false.
        preferences.edit().putString(Keys.TOKEN, token).apply();
    }

    @Override
    public final String getLabel() {
        return preferences.getString(Keys.USER_ID, null);
    }

    public final String getRefreshToken() {
        return preferences.getString(Keys.REFRESH_TOKEN, null);
    }

    public final void setRefreshToken(final String token) {
        preferences.edit().putString(Keys.REFRESH_TOKEN, token).apply();
    }

    // Returns the brand.
    public final String getBrand() {
        return preferences.getString(Keys.BRAND, null);
    }

    // Returns the user's phone number.
    public final String getPhone() {
        return preferences.getString(Keys.PHONE, null);
    }

    public final boolean isRegistrationSmsRegistered() {
        return preferences.getBoolean(Keys.REGISTRATION_SMS_REGISTERED, false);
    }

    public final void setRegistrationSmsRegistered(boolean registered) {
        preferences.edit().putBoolean(Keys.REGISTRATION_SMS_REGISTERED, registered).apply();
    }

    public final boolean isLoggedIn() {
        // Checks only that the keys exist, so an empty token string still counts as logged in.
        return preferences.contains(Keys.USER_ID) && preferences.contains(Keys.TOKEN);
    }

    // Format: 3000:os=Android,package=<package>,version=<version>,clientId=<clientId>
    public final String getClientInfo() {
        return String.format(
                Locale.US, "%d:os=%s,package=%s,version=%s,clientId=%s",
                3000, "Android", appInfo.context.getPackageName(), appInfo.getVersionName(),
                getClientId()
        );
    }

    /**
     * Creates a lasting id lazily: on first use, or when the stored value is empty, 8 SecureRandom
     * bytes are hex-encoded with StringUtils.toHex and saved with apply; later calls return the
     * saved value.
     */
    public String getClientId() {
        String rv = preferences.getString(Keys.CLIENT_ID, null);
        if (TextUtils.isEmpty(rv)) {
            final SecureRandom random = new SecureRandom();
            final byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            rv = StringUtils.toHex(bytes);
            preferences.edit().putString(Keys.CLIENT_ID, rv).apply();
        }
        return rv;
    }

    public final void setContactsSyncRequired(boolean required) {
        preferences.edit().putBoolean(Keys.CONTACTS_SYNC_REQUIRED, required).apply();
    }

    public final boolean isContactsSyncRequired() {
        return preferences.getBoolean(Keys.CONTACTS_SYNC_REQUIRED, false);
    }

    public final void setReadOnlyMode(boolean required) {
        preferences.edit().putBoolean(Keys.READ_ONLY_MODE, required).apply();
    }

    public final boolean isReadOnlyMode() {
        return preferences.getBoolean(Keys.READ_ONLY_MODE, false);
    }

    /**
     * Returns "" rather than null when unset; migrateAgendaSyncVersion depends on that to detect a
     * missing value.
     */
    public final String getAgendaSyncVersion() {
        return preferences.getString(Keys.AGENDA_SYNC_VERSION, "");
    }

    public final void setOnlineStateChanged(boolean checkConversations) {
        preferences.edit().putBoolean(Keys.ONLINE_STATE_CHANGED, checkConversations).apply();
    }

    public final void setAgendaSyncVersion(final String agendaSyncVersion) {
        preferences.edit().putString(Keys.AGENDA_SYNC_VERSION, agendaSyncVersion).apply();
    }

    @SuppressLint("ApplySharedPref")
    public final void setShowLinkPreview(final boolean showLinkPreview) {
        // commit blocks until the value is written, so it is on disk when this returns.
        preferences.edit().putBoolean(Keys.SHOW_LINK_PREVIEW, showLinkPreview).commit();
    }

    public final boolean isShowLinkPreview() {
        return preferences.getBoolean(Keys.SHOW_LINK_PREVIEW, false);
    }

    /**
     * Feature flag to show online state of users in app.
     */
    public final boolean isOnlineStateEnabled() {
        return preferences.getBoolean(Keys.ONLINE_STATE_ENABLED, false);
    }

    public final boolean isBrainTrackingEnabled() {
        // The only flag in this class that defaults to true when its key is missing.
        return preferences.getBoolean(Keys.BRAIN_TRACKING_ENABLED, true);
    }

    public final void setCrashTrackingEnabled(boolean crashTrackingEnabled) {
        preferences.edit().putBoolean(Keys.CRASH_TRACKING_ENABLED, crashTrackingEnabled).apply();
    }

    public final boolean isCrashTrackingEnabled() {
        return preferences.getBoolean(Keys.CRASH_TRACKING_ENABLED, false);
    }

    public final void setAutomaticDownloadEnabled(final boolean automaticDownloadEnabled) {
        preferences.edit().putBoolean(Keys.AUTOMATIC_DOWNLOAD_ENABLED, automaticDownloadEnabled).apply();
    }

    public final boolean isAutomaticDownloadEnabled() {
        return preferences.getBoolean(Keys.AUTOMATIC_DOWNLOAD_ENABLED, false);
    }

    public final void markAutomaticDownloadDialogShown() {
        preferences.edit().putBoolean(Keys.AUTOMATIC_DOWNLOAD_DIALOG_ALREADY_SHOWN, true).apply();
    }

    public void setShowTimeZoneDialog(boolean showTimeZoneDialog) {
        preferences.edit().putBoolean(Keys.SHOW_TIME_ZONE_DIALOG, showTimeZoneDialog).apply();
    }

    public String getUserTimezoneId() {
        return preferences.getString(Keys.USER_TIMEZONE_ID, null);
    }

    public void setUserTimezoneId(String timezoneId) {
        preferences.edit().putString(Keys.USER_TIMEZONE_ID, timezoneId).apply();
    }

    /**
     * The string values are the stored key names, and changing one makes existing installs fall
     * back to the default for that setting; the two tracking keys carry a KEY_ prefix that their
     * constant names lack.
     */
    private interface Keys {
        String USER_ID = "USER_ID";

        String TOKEN = "TOKEN";

        String REFRESH_TOKEN = "REFRESH_TOKEN";

        String BRAND = "BRAND";

        String PHONE = "PHONE";

        String CONTACTS_SYNC_REQUIRED = "CONTACTS_SYNC_REQUIRED";

        String REGISTRATION_SMS_REGISTERED = "REGISTRATION_SMS_REGISTERED";

        String CLIENT_ID = "CLIENT_ID";

        String READ_ONLY_MODE = "READ_ONLY_MODE";

        String ONLINE_STATE_CHANGED = "ONLINE_STATE_CHANGED";

        String AGENDA_SYNC_VERSION = "AGENDA_SYNC_VERSION";

        String SHOW_LINK_PREVIEW = "SHOW_LINK_PREVIEW";

        String ONLINE_STATE_ENABLED = "ONLINE_STATE_ENABLED";

        /**
         * Key for brain tracking feature flag.
         */
        String BRAIN_TRACKING_ENABLED = "KEY_BRAIN_TRACKING_ENABLED";

        /**
         * Key for crash tracking feature flag.
         */
        String CRASH_TRACKING_ENABLED = "KEY_CRASH_TRACKING_ENABLED";

        String AUTOMATIC_DOWNLOAD_ENABLED = "AUTOMATIC_DOWNLOAD_ENABLED";

        String AUTOMATIC_DOWNLOAD_DIALOG_ALREADY_SHOWN = "AUTOMATIC_DOWNLOAD_DIALOG_ALREADY_SHOWN";

        String SHOW_TIME_ZONE_DIALOG = "SHOW_TIME_ZONE_DIALOG";

        String USER_TIMEZONE_ID = "USER_TIMEZONE_ID";
    }
}
