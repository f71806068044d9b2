package com.meltarix.portal.mobilemessenger.launch;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.meltarix.portal.mobilemessenger.gateway.net.CountryResolver;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;

/**
 * The standalone app's country resolver: the SIM card's country is the hint, and without a SIM
 * the formatter's own fallbacks (stored region, locale, "DE") decide.
 */
public final class RegistrationHandler implements CountryResolver {
    @Override
    public String resolveCountry(Context context, PhoneNumberFormatter phoneNumberFormatter) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephony != null ? telephony.getSimCountryIso() : null;
        return phoneNumberFormatter.resolveRegion(context, simCountry);
    }
}
