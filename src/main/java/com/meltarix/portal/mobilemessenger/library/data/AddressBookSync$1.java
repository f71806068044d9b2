/*
 * Runs one address-book sync on its own thread once the caller starts it. It reads local accounts
 * for the stored country code and stamps them into the contact store under a fresh sync version.
 * It then uploads every known phone number through the chat service and hands off to
 * AddressBookSync$2, or goes straight to a roster fetch when there is nothing to upload. Results
 * reach the caller only through the SuccessErrorCallback.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.MailAccount;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressEntry;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressType;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import java.util.ArrayList;
import java.util.List;

public final class AddressBookSync$1 extends Thread {

    final AddressBookSync addressBookSync;

    final SuccessErrorCallback callback;

    public AddressBookSync$1(AddressBookSync addressBookSync, SuccessErrorCallback callback) {
        this.addressBookSync = addressBookSync;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Logger2.debug2("AddressBookSyncService", "Starting contacts sync");
        try {
            // The country code from the account repository is passed to the reader, so the lookup
            // depends on it.
            final List<MailAccount> agenda =
                    addressBookSync.reader.findAccounts(addressBookSync.accountRepository.getCountryCode());

            // update in db
            final long syncVersion = addressBookSync.contactStore.getMaxSyncVersion() + 1;
            addressBookSync.contactStore.saveContacts(agenda, syncVersion);
            addressBookSync.contactStore.deleteBelowSyncVersion(syncVersion);

            // Chats are cleared after the store changes and before the upload starts.
            addressBookSync.syncState.clearChats();

            // upload
            final List<UserDetails> allUserDetails = addressBookSync.contactStore.getAllUserDetails();
            // A null or empty list skips the upload and fetches the roster with no upload version.
            if (allUserDetails != null && allUserDetails.size() > 0) {
                ChatService chatService = addressBookSync.uploader;

                ArrayList<AddressEntry> addresses = new ArrayList<>();
                for (UserDetails user : allUserDetails) {
                    // Users without a phone number are left out, so the upload list can be shorter
                    // than allUserDetails.
                    if (user.getPhoneNumber() != null) {
                        addresses.add(new AddressEntry(user.getPhoneNumber(), AddressType.PHONE));
                    }
                }

                // The full user list goes to the listener, not the filtered addresses, so it is
                // saved only if the upload reports success.
                chatService.syncAddresses(addresses, new AddressBookSync$2(addressBookSync, allUserDetails, callback));
            } else {
                addressBookSync.syncContacts(null, callback);
            }
        } catch (RuntimeException e) {
            Logger2.error("AddressBookSyncService", "Unexpected ex", e);
            callback.onError(addressBookSync.contactStore.hasUsers());
        }
    }

}
