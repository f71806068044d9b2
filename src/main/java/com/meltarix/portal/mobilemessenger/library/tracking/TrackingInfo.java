/*
 * Keeps a few user attributes for tracking in the private preference file "tracking_info",
 * validating or formatting each one before it is written. TrackingUrlProvider later reads these
 * keys through prefs.
 */
package com.meltarix.portal.mobilemessenger.library.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

public final class TrackingInfo {
    public SharedPreferences prefs;

    @Inject
    public TrackingInfo(Context context) {
        this.prefs = context.getSharedPreferences("tracking_info", Context.MODE_PRIVATE);
    }

    public final void setCountryCode(String countryCode) {
        // two upper-case letters
        if (countryCode == null || !countryCode.matches("^[A-Z]{2}$")) {
            throw new IllegalArgumentException("Expected countryCode in format \"XX\", was: " + String.valueOf(countryCode));
        }
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getCountryCode already sees the new code.
        this.prefs.edit().putString("country_code", countryCode).apply();
    }

    public final String getCountryCode() {
        return this.prefs.getString("country_code", null);
    }

    public final void setLocale(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale can't be null!");
        }
        // Stored as language-country: language de with country DE gives "de-DE", and a locale
        // without a country gives "de-".
        this.prefs.edit().putString("locale", String.format("%s-%s", locale.getLanguage(), locale.getCountry())).apply();
    }

    public final void setSignUpDate(Date signDate) {
        // Creating date format
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Formatting date in specified format
        this.prefs.edit().putString("sign_up_date", simpleDateFormat.format(signDate)).apply();
    }

}
