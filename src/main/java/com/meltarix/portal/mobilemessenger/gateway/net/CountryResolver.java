package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.Context;

/**
 * Resolves the user's home country code.
 */
public interface CountryResolver {
    /**
     * Returns the country code the formatter resolves to.
     */
    String resolveCountry(Context context, PhoneNumberFormatter phoneNumberFormatter);
}
