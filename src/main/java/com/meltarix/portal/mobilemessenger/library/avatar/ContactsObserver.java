/*
 * Watches the device contacts provider and starts a contact and history sync whenever it changes.
 * register installs an observer on the whole contacts authority, descendants included, only when
 * READ_CONTACTS is granted, and otherwise returns null without observing. Callbacks arrive on the
 * main looper, and both onChange overloads end in a call to the sync manager with true.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import javax.annotation.Nullable;

public class ContactsObserver extends ContentObserver {

    public static final Uri CONTACTS_URI = ContactsContract.AUTHORITY_URI;

    private static final String TAG = ContactsObserver.class.getSimpleName();

    @Nullable
    public static ContactsObserver register(final Context context) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactsObserver contactsObserver = new ContactsObserver();
            context.getContentResolver().registerContentObserver(CONTACTS_URI, true, contactsObserver);
            return contactsObserver;
        } else {
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private ContactsObserver() {
        // A handler on the main looper makes onChange run on the main thread.
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(final boolean selfChange) {
        // The single-argument callback forwards with a null URI, which is logged as null.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        Logger2.debug2(TAG, "change observed on uri: " + uri);
        MessengerLibrary.INSTANCE.getComponent().getContactsSyncManager().syncContactsAndHistory(true);
    }
}
