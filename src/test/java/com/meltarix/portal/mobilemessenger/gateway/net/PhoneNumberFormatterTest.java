/*
 * Checks PhoneNumberFormatter, built over libphonenumber's Android PhoneNumberUtil, together with
 * DefaultCountryResolver, under the French locale that the Config qualifiers set. National numbers
 * are turned into international form using the locale's country or an explicit country hint.
 * formatValidNumber returns null for any number it refuses.
 */
package com.meltarix.portal.mobilemessenger.gateway.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class PhoneNumberFormatterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // as LibraryModule2 makes it
    private final PhoneNumberFormatter formatter = new PhoneNumberFormatter(PhoneNumberUtil.createInstance(context));

    @Test
    public void nationalNumberGetsTheLocalesCountryAndAnInvalidOneIsRefused() {
        assertEquals("FR", new DefaultCountryResolver().resolveCountry(context, formatter));
        assertTrue(formatter.isValidPhoneNumber(context, "06 12 34 56 78", null));
        // The national number has no country code, so with a null hint the locale's FR supplies
        // +33 and the leading 0 is dropped.
        assertEquals("+33612345678", formatter.formatPhoneNumber("06 12 34 56 78", context, null));
        assertEquals("+33612345678", formatter.formatValidNumber("+33612345678"));

        assertFalse(formatter.isValidPhoneNumber(context, "12", null));
        // The number is too short, and the refusal shows up as null rather than as an exception.
        assertNull(formatter.formatValidNumber("+3312"));
    }

    @Test
    public void onlyValidMobileNumbersInInternationalFormPassAndAHintStaysTheCountry() {
        // A French landline in full international form is still refused, so only mobile numbers
        // pass formatValidNumber.
        assertNull("a landline", formatter.formatValidNumber("+33145678901"));
        assertNull("no country code", formatter.formatValidNumber("0612345678"));

        // The "de" hint overrides the FR locale, so the national 0151 number gets +49 with its
        // leading 0 dropped.
        assertEquals("+4915112345678", formatter.formatPhoneNumber("0151 12345678", context, "de"));
        // After the hinted call, the resolver answers DE instead of the locale's FR.
        assertEquals("DE", new DefaultCountryResolver().resolveCountry(context, formatter));
    }
}
