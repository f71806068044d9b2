/*
 * Builds the list of device contacts, each with its email addresses and mobile numbers, by reading
 * the platform contacts provider in three passes. The first pass loads every contact row into a
 * map keyed by contact ID. The email and phone passes then look up each data row's owner in that
 * map and add to its sets. Phone numbers go through the shared PhoneNumberFormatter, which keeps
 * only mobile-type numbers and rewrites them in E.164 form using the caller's country hint. All
 * map values are returned, so contacts with no emails or phones are included too.
 */
package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.gateway.MailAccount;
import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider implements MailAccountLookup {
    private static final String logTag = "a";
    /**
     * Projection for the first pass. LocalContact reads each of these columns by name, so dropping
     * one here would make its column lookups fail.
     */
    static final String[] contactColumns = {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_ID,
            Contacts.PHOTO_THUMBNAIL_URI,
            Contacts.STARRED,
            Contacts.TIMES_CONTACTED
    };

    static final String[] emailColumns = {
            CommonDataKinds.Email.CONTACT_ID,
            CommonDataKinds.Email.DATA
    };

    static final String [] phoneColumns = {
            CommonDataKinds.Phone.CONTACT_ID,
            CommonDataKinds.Email.DATA
    };

    private final Context context;
    private final PhoneNumberFormatter phoneFormatter;
    private final ContentResolver resolver;

    public ContactsProvider(Context context, PhoneNumberFormatter phoneFormatter) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.phoneFormatter = phoneFormatter;
    }

    /**
     * The passes must run in this order, because the contact map has to exist before any data row
     * can be attached. A null cursor skips that pass and leaves the sets empty. Data rows whose
     * contact ID is not in the map are logged and dropped. Example: with hint "DE", a stored "0151
     * 23456789" is parsed against region DE and kept as "+4915123456789".
     */
    @Override
    public final List<MailAccount> findAccounts(final String countryHint) {
        final long t0 = System.currentTimeMillis();
        final Map<String, LocalContact> contactsById = indexContactsById();

        final long t1 = System.currentTimeMillis();
        Cursor cursor = resolver.query(CommonDataKinds.Email.CONTENT_URI, emailColumns, null, null, null);
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    final String contactId = getContactId(cursor);
                    final LocalContact contact = contactsById.get(contactId);
                    if (null != contact) {
                        final String email = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));
                        if (!TextUtils.isEmpty(email)) {
                            // Lower-casing before adding to the set merges addresses that differ
                            // only in case into one entry.
                            contact.emails.add(email.toLowerCase());
                        }
                    } else {
                        Logger2.warn(logTag, "No contact has ID " + contactId);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        final long t2 = System.currentTimeMillis();
        cursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI, phoneColumns, null, null, null);
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    final String contactId = getContactId(cursor);
                    final LocalContact contact = contactsById.get(contactId);
                    if (null != contact) {
                        final String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DATA));
                        if (!TextUtils.isEmpty(phone)) {
                            // Each number is parsed twice, once to check that it is mobile-type
                            // and once to format it. Both parses take their region from
                            // countryHint.
                            if (contact.phoneFormatter.isValidPhoneNumber(context, phone, countryHint)) {
                                final String formattedNumber = contact.phoneFormatter.formatPhoneNumber(phone, context, countryHint);
                                if (!TextUtils.isEmpty(formattedNumber)) {
                                    contact.phones.add(formattedNumber);
                                }
                            }
                        }
                    } else {
                        Logger2.warn(logTag, "No contact has ID " + contactId);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        final long t3 = System.currentTimeMillis();
        // Logs the three pass durations in order: contacts, emails, phones.
        Logger2.debug2(logTag, "Got local contacts: " + (t1 - t0) + "+" + (t2 - t1) + "+" + (t3 - t2) + " ms");
        final List<MailAccount> result = new ArrayList<>();
        // The list follows HashMap iteration order, so callers get no stable ordering.
        result.addAll(contactsById.values());
        return result;
    }


    /**
     * Creates one LocalContact per contact row, and a repeated ID replaces the earlier entry. A
     * null cursor gives an empty map, after which findAccounts logs every data row as unknown.
     */
    private Map<String, LocalContact> indexContactsById() {
        final Map<String, LocalContact> result = new HashMap<>();

        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, contactColumns, null, null, null);
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    final LocalContact contact = new LocalContact(resolver, cursor, phoneFormatter);
                    result.put(contact.id, contact);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Serves both the email and the phone cursor, since each projection starts with the contact ID
     * column. IDs stay strings so they match the map keys.
     */
    private static String getContactId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
    }
}
