/*
 * Resolves the country without a hint, so the formatter's stored region, the locale country or the
 * fallback applies.
 */
package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.Context;

public final class DefaultCountryResolver implements CountryResolver {
    @Override
    public final String resolveCountry(Context context, PhoneNumberFormatter phoneNumberFormatter) {
        return phoneNumberFormatter.resolveRegion(context, null);
    }
}
