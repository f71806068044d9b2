/*
 * Receives the roster fetch result, which is the last step of the sync. It applies server display
 * names to local users and stores the new agenda sync version. It clears chats only when accounts
 * came back, then reports success with whether any users exist.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.AccountCredentials;
import com.meltarix.portal.mobilemessenger.xmpp.model.RosterListener;

import java.util.List;

final class AddressBookSync$3 implements RosterListener {

    final AddressBookSync addressBookSync;

    final SuccessErrorCallback callback;

    AddressBookSync$3(AddressBookSync addressBookSync, SuccessErrorCallback callback) {
        this.addressBookSync = addressBookSync;
        this.callback = callback;
    }

    @Override
    public final void onRosterUpdate(String newSyncVersion, List<AccountCredentials> accounts) {
        Logger2.debug2("AddressBookSyncService", "Contacts sync done OK");
        // A null list skips renaming but still records the new version and reports success.
        if (accounts != null) {
            for (AccountCredentials account : accounts) {
                if (account.displayName != null) {
                    // Only accounts with a display name are renamed; the rest keep their stored
                    // name.
                    addressBookSync.contactStore.renameUser(account.displayName, account.userId);
                }
            }
        }

        // The stored version becomes the "current" one that the next syncContacts call sends.
        addressBookSync.session.setAgendaSyncVersion(newSyncVersion);
        // Chats are cleared only when at least one account was returned, so an empty result leaves
        // them untouched.
        if (accounts != null && accounts.size() > 0) {
            addressBookSync.syncState.clearChats();
        }

        callback.onSuccess(addressBookSync.contactStore.hasUsers());
    }

    @Override
    public final void onSync() {
        callback.onError(addressBookSync.contactStore.hasUsers());
    }

}
