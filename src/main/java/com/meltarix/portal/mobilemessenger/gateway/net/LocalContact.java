/*
 * Holds one contact's fields as read from a contacts cursor row, plus email and phone sets that
 * ContactsProvider fills in after construction through the package-visible fields. The constructor
 * reads the cursor's current row, so the cursor must already be positioned on it, and it may call
 * the resolver once to resolve a photo reference. Getters return the sets as new lists, so callers
 * cannot change the stored sets.
 */
package com.meltarix.portal.mobilemessenger.gateway.net;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.gateway.MailAccount;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A local contact that we can turn into a MailAccount.
 */
public class LocalContact implements MailAccount {
    private static final String logTag = "b";

    final String id;
    private final String displayName;
    private final String photoUri;
    private final boolean starred;
    private final int timesContacted;
    final Set<String> phones;
    final Set<String> emails;
    final PhoneNumberFormatter phoneFormatter;

    public LocalContact(ContentResolver resolver, Cursor cursor, PhoneNumberFormatter phoneFormatter) {
        id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        photoUri = loadPhotoUri(resolver, cursor);
        // Only the value 1 counts as starred; any other value, including 0, gives false.
        starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1;
        timesContacted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
        // Sets drop duplicate values. Both start empty and are filled later by ContactsProvider.
        phones = new HashSet<>();
        emails = new HashSet<>();
        this.phoneFormatter = phoneFormatter;
    }


    /**
     * Returns a photo reference string or null. A nonzero PHOTO_ID is turned into a data row URI
     * and then into the contact lookup URI for that row. If that yields nothing, or PHOTO_ID is
     * null or 0, the thumbnail URI column is used instead. Any exception is logged, and whatever
     * was found so far, possibly null, is returned.
     */
    private static String loadPhotoUri(ContentResolver resolver, Cursor cursor) {
        long photoId = 0L;
        final int photoIdColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
        if (!cursor.isNull(photoIdColumn)) {
            photoId = cursor.getLong(photoIdColumn);
        }

        String result = null;
        try {
            if (0 != photoId) {
                final Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                final Uri contactUri = ContactsContract.Data.getContactLookupUri(resolver, dataUri);
                if (null != contactUri) {
                    result = contactUri.toString();
                } else {
                    Logger2.debug2(logTag, "No image for " + dataUri);
                }
            }
            if (null == result) {
                final String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                if (null != photoUri) {
                    result = photoUri;
                    Logger2.debug2(logTag, "Found image thumbnail " + result);
                }
            }
        } catch (Exception ex) {
            Logger2.error(logTag, "Error while getting contact image, photo Id: " + photoId, ex);
        }

        return result;
    }


    @Override
    public final String getContactId() {
        return id;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final String getPhotoUri() {
        return photoUri;
    }

    @Override
    public final boolean isStarred() {
        return starred;
    }

    @Override
    public final int getTimesContacted() {
        return timesContacted;
    }

    @Override
    public final List<String> getPhoneNumbers() {
        // A fresh copy in set iteration order, which is unspecified.
        return new ArrayList<>(phones);
    }

    @Override
    public final List<String> getEmails() {
        return new ArrayList<>(emails);
    }
}
