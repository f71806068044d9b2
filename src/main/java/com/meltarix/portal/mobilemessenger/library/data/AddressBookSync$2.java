/*
 * Receives the result of the contact upload started by AddressBookSync$1. On success it saves the
 * user details it was given and continues to the roster fetch with the version the server
 * returned. On failure it reports an error through the same callback. The caller's callback is
 * therefore answered once, further down the chain or here.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.AccountCredentials;
import com.meltarix.portal.mobilemessenger.xmpp.model.RosterListener;

import java.util.List;

final class AddressBookSync$2 implements RosterListener {

    final AddressBookSync addressBookSync;

    /**
     * Raw list of the users collected before the upload; it is persisted only once the upload
     * succeeds.
     */
    final List userDetails;

    final SuccessErrorCallback callback;

    AddressBookSync$2(AddressBookSync addressBookSync, List userDetails, SuccessErrorCallback callback) {
        this.addressBookSync = addressBookSync;
        this.userDetails = userDetails;
        this.callback = callback;
    }

    @Override
    public final void onRosterUpdate(String libSyncVersion, List<AccountCredentials> credentials) {
        Logger2.debug2("AddressBookSyncService", "Contacts upload OK");

        // Saving happens before syncContacts, so the roster fetch and its rename step work on
        // stored users.
        addressBookSync.contactStore.saveAllUserDetails(userDetails);

        addressBookSync.syncContacts(libSyncVersion, callback);
    }

    @Override
    public final void onSync() {
        // The error carries whether the store still has users, so the caller can tell an empty
        // agenda from a partial one.
        callback.onError(addressBookSync.contactStore.hasUsers());
    }

}
