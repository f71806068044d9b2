/*
 * Handles pushes announcing that a contact joined. The payload's jid and phone become a
 * NewContact, which is looked up in the local user store on the io scheduler and shown as a
 * notification right away. If the device is online, a contact sync runs, the user is looked up
 * again and the same notification is posted once more. The second post replaces the first because
 * both use an id derived from the phone number. The returned Single emits false when offline, true
 * after the second notification, and an error when the jid or phone is missing or empty.
 */
package com.meltarix.portal.mobilemessenger.library.push;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationIdFactory;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;

import javax.inject.Inject;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Process push when new contact was registered in Messenger.
 */

public class NewContactPushProcessor implements PushProcessor {

    static final String TAG = "d";
    final Context context;
    final NotificationIdFactory notificationIdFactory;
    final UserDataStore userDataStore;
    final SyncManager syncManager;


    @Inject
    public NewContactPushProcessor(NotificationIdFactory notificationIdFactory,
            UserDataStore userDataStore,
            SyncManager syncManager, Context context) {
        this.notificationIdFactory = notificationIdFactory;
        this.userDataStore = userDataStore;
        this.syncManager = syncManager;
        this.context = context;
    }

    @Override
    public final boolean canProcess(Bundle payload) {
        // Only checks that both keys exist; null or empty values still pass here and are rejected
        // later in parseContact as an error.
        return payload != null && payload.containsKey("announceJuId") && payload.containsKey("announcePhone");
    }

    @Override
    public final Single<Boolean> process(Bundle payload) {
        Logger2.debug2(TAG, "Received push payload: " + payload);
        // Each step runs only after the previous one succeeded, so a parse error skips both
        // notifications and the sync.
        return Single.just(payload)
                .flatMap(this::parseContact)
                .flatMap(this::loadContactDetails)
                .flatMap(this::processContact);
    }

    /**
     * The notification is shown with whatever user the store holds now, before any network work,
     * so something is shown even if processContact then stops because the device is offline.
     */
    private Single<NewContact> loadContactDetails(NewContact contact) {
        return loadUserDetails(contact)
                .subscribeOn(Schedulers.io())
                .map(this::notifyAndReturn);
    }

    private NewContact notifyAndReturn(NewContact newContact) {
        showNotification(newContact);
        return newContact;
    }

    private Single<Boolean> processContact(NewContact newContact) {
        // Offline, the chain ends with false and the notification posted by loadContactDetails
        // stays as it is.
        if (!MessengerUtils.isNetworkAvailable(context)) {
            Logger2.info2(TAG, "App is not online, finishing push processing");
            return Single.just(false);
        }
        // The sync completes first, then the user is read again so the second notification can
        // show a name the sync may have stored.
        return Single.just(newContact)
                .flatMap(this::triggerContactSync)
                .flatMap(this::reloadUserDetails)
                .map(this::notifyAndTrue);
    }

    private Boolean notifyAndTrue(NewContact newContact) {
        showNotification(newContact);
        return true;
    }

    Single<NewContact> parseContact(final Bundle payload) {
        String jid = payload.getString("announceJuId");
        String phone = payload.getString("announcePhone");

        // Empty strings are refused like nulls; for example a payload with announceJuId set to ""
        // fails here with IllegalArgumentException although canProcess accepted it.
        if (jid == null || jid.isEmpty()) {
            Logger2.warn(TAG, "New contact jid is missing");
            return Single.error(new IllegalArgumentException("New contact jid is missing"));
        }
        if (phone == null || phone.isEmpty()) {
            Logger2.warn(TAG, "New contact phone is missing");
            return Single.error(new IllegalArgumentException("New contact phone is missing"));
        }
        return Single.just(new NewContact(phone, jid));
    }

    private void showNotification(NewContact newContact) {
        Logger2.info2(TAG, "Showing notification on new contact signed: " + newContact);

        // Falls back to the phone number when no user is stored yet or the stored user has no
        // name, so the shown name is never null, because parseContact has already rejected a null
        // phone.
        String name = (newContact.user == null) ? newContact.phoneNumber : newContact.user.getName();

        Notification notification = notificationIdFactory.notificationBuilder.buildSignUpNotification(
                name != null ? name : newContact.phoneNumber,
                newContact.jid);
        // Keying the id on the phone number makes the post-sync notify replace the pre-sync one
        // instead of adding a second entry.
        notificationIdFactory.notificationManager.notify(
                NotificationIdFactory.additionalSaltId(newContact.phoneNumber),
                notification);
    }

    private Single<NewContact> triggerContactSync(NewContact newContact) {
        // toSingleDefault turns the sync's completion into the contact itself, so the chain
        // continues with the same object.
        return syncManager.sync(false, true)
                .toSingleDefault(newContact)
                .doOnSubscribe(() -> logMessage("Trigger contact sync"))
                .doOnSuccess(contact -> logContactEvent("Finished contact sync", contact));
    }

    private Single<NewContact> reloadUserDetails(NewContact newContact) {
        return loadUserDetails(newContact)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(() -> logMessage("Load user details after sync"));
    }

    private static void logContactEvent(String event, NewContact newContact) {
        Logger2.debug2(TAG, event + ", user data: " + newContact);
    }

    private static void logMessage(String message) {
        Logger2.debug2(TAG, message);
    }

    private Single<NewContact> loadUserDetails(final NewContact newContact) {
        return Single.just(newContact)
                .map(this::resolveUser)
                .doOnSuccess(contact -> logContactEvent("After loading user details for contact", contact));
    }

    private NewContact resolveUser(NewContact contact) {
        // Overwrites contact.user on each call, which is how the reload after sync can pick up a
        // user the first lookup missed.
        contact.user = userDataStore.findUser(contact.jid);
        if (contact.user == null) {
            // no user for this jid yet: store the jid in the details found by phone number
            String phone = contact.phoneNumber;
            String jid = contact.jid;

            // Reuses the details already stored under this phone alias, or starts new ones holding
            // only the phone number; either way they are saved with the jid, while contact.user
            // stays null so the notification shows the phone.
            UserDetails userDetails = userDataStore.findByAlias(phone);
            if (userDetails == null) {
                userDetails = new UserDetails();
                userDetails.setPhoneNumber(phone);
            }

            userDetails.setJid(jid);
            userDataStore.saveUserDetails(userDetails);
        }
        return contact;
    }

    /**
     * Mutable holder passed along the whole chain; user is filled by resolveUser, while phone and
     * jid are fixed at parse time.
     */
    static final class NewContact {
        public User user;
        public final String phoneNumber;
        public final String jid;

        NewContact(String phoneNumber, String jid) {
            this.phoneNumber = phoneNumber;
            this.jid = jid;
        }

        @Override
        public final String toString() {
            return "Jid: " + jid + ", phone: " + phoneNumber + ", user: " + user;
        }
    }
}
