package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import io.a.a.a.h;
import io.a.a.a.i;
import io.a.a.a.j;

import java.util.Locale;

public class PhoneNumberFormatter {
    private static final String logTag = "c";
    private final h phoneUtil;
    /**
     * Persists between calls: a hint from an earlier call is reused when a later call passes none.
     */
    private String regionCode;

    public PhoneNumberFormatter(h phoneUtil) {
        this.phoneUtil = phoneUtil;
    }

    /**
     * Fallback order is the hint, then the stored region, then the preferred locale's country,
     * then "DE". For example, "at" is stored and "AT" is returned, and a later call with null also
     * returns "AT".
     */
    public final String resolveRegion(Context context, String countryHint) {
        if (!StringUtils.isEmpty(countryHint)) {
            regionCode = countryHint;
        }
        if (StringUtils.isEmpty(regionCode)) {
            regionCode = MessengerUtils.getPreferredLocale(context.getResources()).getCountry();
        }
        if (StringUtils.isEmpty(regionCode)) {
            regionCode = "DE";
        }
        return regionCode.toUpperCase();
    }

    /**
     * The match is exact and case-sensitive, and the first matching locale wins. Returns null if
     * none matches, and a null countryCode throws.
     */
    public static Locale findLocaleByCountry(String countryCode) {
        for (final Locale locale : Locale.getAvailableLocales()) {
            if (countryCode.equals(locale.getCountry())) {
                return locale;
            }
        }

        return null;
    }

    /**
     * Returns null for numbers that fail either check or cannot be parsed. The
     * IllegalArgumentException for an unknown region is not caught and reaches the caller.
     */
    public final String formatValidNumber(String numberToParse) {
        try {
            final j.a_2 phoneNumber = phoneUtil.a((CharSequence) numberToParse, (String) null);
            // this restricts the range of possible phone numbers to mobile numbers
            final int type = phoneUtil.b(phoneNumber);
            final boolean isMobile = type == h.b_2.b || type == h.b_2.c;

            final h phoneUtil = this.phoneUtil;
            final String region = phoneUtil.c(phoneNumber);
            final int countryCallingCode = phoneNumber.a;

            final i.b_2 metadata = phoneUtil.a(countryCallingCode, region);
            boolean isValidNumber = false;
            if (metadata != null) {
                // the calling code must match the region of the number, except for non-geographic numbers
                if ("001".equals(region)) {
                    isValidNumber = true;
                } else {
                    final i.b_2 metadata1 = phoneUtil.a(region);
                    if (metadata1 == null) {
                        throw new IllegalArgumentException("Invalid region code: " + region);
                    }
                    final int callingCode = metadata1.l;
                    isValidNumber = countryCallingCode == callingCode;
                }
                if (isValidNumber) {
                    isValidNumber = phoneUtil.a(h.a(phoneNumber), metadata) != h.b_2.l;
                }
            }
            if (isValidNumber && isMobile) {
                return phoneUtil.a(phoneNumber, h.a_2.a);
            }
        } catch (io.a.a.a.g_2 notAPhone) {
            // Can't be formatted
            Logger2.error(logTag, notAPhone.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Parses again with the resolved region instead of reusing an earlier parse. Returns null when
     * parsing fails.
     */
    public final String formatPhoneNumber(String phoneNumber, Context context, String countryHint) {
        final j.a_2 parsed = parsePhoneNumber(context, phoneNumber, countryHint);
        if (null != parsed) {
            return phoneUtil.a(parsed, h.a_2.a);
        }
        return null;
    }


    private j.a_2 parsePhoneNumber(Context context, String numberToParse, String countryHint) {
        j.a_2 result = null;
        final String region = resolveRegion(context, countryHint);
        try {
            result = phoneUtil.a(numberToParse, region);
        } catch (io.a.a.a.g_2 notAPhone) {
            Logger2.error(logTag, notAPhone.getLocalizedMessage());
        }
        return result;
    }

    /**
     * A parse failure is logged and reported as false.
     */
    public final boolean isValidPhoneNumber(Context context, String numberToParse, String countryHint) {
        final j.a_2 parsed = parsePhoneNumber(context, numberToParse, countryHint);
        if (null != parsed) {
            final int type = phoneUtil.b(parsed);
            return type == h.b_2.b || type == h.b_2.c;
        }
        return false;
    }


    /**
     * Uses the preferred locale's country, not the stored region. An unparseable number is
     * returned unchanged.
     */
    public final String normalizeNumber(String phone, Resources resources) {
        final String country = MessengerUtils.getPreferredLocale(resources).getCountry();
        try {
            final h phoneUtil = this.phoneUtil;
            phone = phoneUtil.a(phoneUtil.a(phone, country), h.a_2.b);
        } catch (final io.a.a.a.g_2 ignored) {
            // Keep the number as given if it cannot be parsed
        }
        return phone;
    }


    /**
     * Builds an intent for the system insert-contact screen, prefilled with the profile's nickname
     * and a mobile phone number.
     */
    public static Intent createInsertContactIntent(Profile profile) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, profile.getNickname());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, profile.getPhone());
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return intent;
    }
}
