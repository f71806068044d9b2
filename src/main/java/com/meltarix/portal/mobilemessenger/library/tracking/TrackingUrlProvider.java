/*
 * Builds the tracking collector URL for a given timestamp from the installation id, user
 * preferences and the values kept by TrackingInfo. The installation id is cached in a field. It is
 * computed in the constructor and recomputed only when the notification preference changes,
 * through the listener registered on the default shared preferences. buildUrl only reads
 * preferences and that cached id, and sends each unset string value as an empty parameter rather
 * than leaving it out.
 */
package com.meltarix.portal.mobilemessenger.library.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.meltarix.portal.brain.BaseUrlCreator;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

public final class TrackingUrlProvider implements SharedPreferences.OnSharedPreferenceChangeListener, BaseUrlCreator {

    private final UserPreferences settings;
    private final TrackingInfo trackingInfo;
    private final Context context;
    private final SharedPreferences preferences;
    private String installationId;

    public TrackingUrlProvider(Context context, UserPreferences settings, TrackingInfo trackingInfo) {
        this.settings = settings;
        this.trackingInfo = trackingInfo;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Computed before the listener is registered, so the field holds a value for the first
        // buildUrl without waiting for a preference change.
        updateInstallationId();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final String buildUrl(long timestamp) throws UrlCreationException {
        // Each missing string falls back to "", so its parameter is still sent, e.g. as hid= with
        // nothing after it, and the URL carries the same keys whether or not the values are set.
        String hashedUasId = settings.preferences.getString("HASHED_UAS_ID", null);
        if (hashedUasId == null) {
            hashedUasId = "";
        }

        String countryCode = trackingInfo.getCountryCode();
        if (countryCode == null) {
            countryCode = "";
        }

        // Locale and sign-up date are sent as the strings TrackingInfo stored, e.g. "de-DE", with
        // no further formatting here. The two contact counts default to 0 when never stored.
        String locale = trackingInfo.prefs.getString("locale", null);
        if (locale == null) {
            locale = "";
        }

        String signUpDate = trackingInfo.prefs.getString("sign_up_date", null);
        if (signUpDate == null) {
            signUpDate = "";
        }

        // appendQueryParameter percent-encodes each value, so raw preference strings can be passed
        // as they are.
        // The setting "brain.url" points the collector elsewhere, e.g. at a local server.
        Uri uri = Uri.parse(System.getProperty("brain.url", "https://analytics.example/wa/t.gif")).buildUpon()
                .appendQueryParameter("_f", "b1")
                .appendQueryParameter("_c", "0")
                .appendQueryParameter("b", "mmsa")
                // Firebase instance id
                .appendQueryParameter("iid", installationId)
                // hash-uas-id
                .appendQueryParameter("hid", hashedUasId)
                .appendQueryParameter("t", String.valueOf(timestamp))
                .appendQueryParameter("version", "2.2.0")
                .appendQueryParameter("brand", "msngr")
                .appendQueryParameter("device", Build.DEVICE)
                .appendQueryParameter("os", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("country", countryCode)
                .appendQueryParameter("locale", locale)
                .appendQueryParameter("ncontacts", String.valueOf(trackingInfo.prefs.getInt("number_of_contacts", 0)))
                // signup date in format "yyyy-MM-dd"
                .appendQueryParameter("signup", signUpDate)
                // number of messenger contacts
                .appendQueryParameter("nnetwork", String.valueOf(trackingInfo.prefs.getInt("number_of_messenger_contacts", 0)))
                .build();
        // The result is the base URL plus percent-encoded query parameters, e.g. a timestamp of
        // 12345 appears as t=12345.
        return uri.toString();
    }

    private void updateInstallationId() {
        // The preference defaults to true when never set, in which case the Firebase instance id
        // is used. Only an explicit false leaves the id empty.
        if (preferences.getBoolean(context.getString(AppResources.StringRes.preference_disable_receiving_notification), true)) {
            String iId = null;
            iId = FirebaseInstanceId.getInstance().getId();
            this.installationId = iId;
        } else {
            installationId = "";
        }
    }

    // reacts on changes in notifications settings
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other key is ignored, so only this preference changes the cached id. buildUrl's
        // other inputs are read again on each call.
        if (key.equals(context.getString(AppResources.StringRes.preference_disable_receiving_notification))) {
            updateInstallationId();
        }
    }
}
