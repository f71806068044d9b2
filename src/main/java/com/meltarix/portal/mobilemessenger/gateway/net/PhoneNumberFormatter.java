/*
 * Parses, checks and formats phone numbers with libphonenumber, and resolves the default region
 * used for numbers written without a country code. The region is kept in the regionCode field and
 * reused on every later parse, so one formatter instance shared across a contact import keeps the
 * same region throughout. parsePhoneNumber is the common step behind isValidPhoneNumber and
 * formatPhoneNumber. formatValidNumber and normalizeNumber parse on their own, with a null region
 * or the locale country. A static helper also builds a contacts insert intent from a profile.
 */
package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

public class PhoneNumberFormatter {
    private static final String logTag = "c";
    private final PhoneNumberUtil phoneUtil;
    /**
     * Stored as given and upper-cased only when returned. Once set, it stays until a non-empty
     * hint replaces it.
     */
    private String regionCode;

    public PhoneNumberFormatter(PhoneNumberUtil phoneUtil) {
        this.phoneUtil = phoneUtil;
    }

    /**
     * A non-empty hint always wins and is remembered. Otherwise the stored region is used, then
     * the preferred locale's country, then "DE". Example: a call with "ch" stores "ch" and returns
     * "CH", and a later call with null returns "CH" again.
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
     * Returns the first available locale whose country equals countryCode exactly, case included,
     * or null if none matches. A null argument throws as soon as a locale is compared.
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
     * Returns null for numbers that fail either check or cannot be parsed.
     */
    public final String formatValidNumber(String numberToParse) {
        try {
            // With a null default region, only numbers in international form such as "+41..." can
            // be parsed. National numbers throw and end up as null.
            final Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(numberToParse, null);
            // this restricts the range of possible phone numbers to mobile numbers
            final PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
            final boolean isMobile = type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;

            // the calling code must match the region of the number, except for non-geographic numbers
            final boolean isValidNumber = phoneUtil.isValidNumber(phoneNumber);
            if (isValidNumber && isMobile) {
                return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException notAPhone) {
            // Can't be formatted
            Logger2.error(logTag, notAPhone.getLocalizedMessage());
        }
        return null;
    }

    public final String formatPhoneNumber(String phoneNumber, Context context, String countryHint) {
        final Phonenumber.PhoneNumber parsed = parsePhoneNumber(context, phoneNumber, countryHint);
        if (null != parsed) {
            return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return null;
    }


    private Phonenumber.PhoneNumber parsePhoneNumber(Context context, String numberToParse, String countryHint) {
        Phonenumber.PhoneNumber result = null;
        final String region = resolveRegion(context, countryHint);
        try {
            result = phoneUtil.parse(numberToParse, region);
        } catch (NumberParseException notAPhone) {
            Logger2.error(logTag, notAPhone.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns true only when the number parses and its type is MOBILE or FIXED_LINE_OR_MOBILE.
     * Input that cannot be parsed gives false.
     */
    public final boolean isValidPhoneNumber(Context context, String numberToParse, String countryHint) {
        final Phonenumber.PhoneNumber parsed = parsePhoneNumber(context, numberToParse, countryHint);
        if (null != parsed) {
            final PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(parsed);
            return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                    || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
        }
        return false;
    }


    /**
     * Uses the preferred locale's country rather than the stored region, and produces the spaced
     * INTERNATIONAL format rather than E.164. Input that cannot be parsed is returned unchanged.
     */
    public final String normalizeNumber(String phone, Resources resources) {
        final String country = MessengerUtils.getPreferredLocale(resources).getCountry();
        try {
            final PhoneNumberUtil phoneUtil = this.phoneUtil;
            phone = phoneUtil.format(phoneUtil.parse(phone, country), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (final NumberParseException ignored) {
            // Keep the number as given if it cannot be parsed
        }
        return phone;
    }


    /**
     * Only builds the intent for inserting a new raw contact, with the profile's nickname and its
     * phone marked as mobile. Starting it is up to the caller.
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
