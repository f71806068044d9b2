/*
 * Holds the collaborators shared by the sync steps: contact store, chat gateway, preferences, chat
 * service, account lookup and tracking info. The AddressBookSync$1 thread and the $2 and $3
 * listeners read these fields directly. syncContacts is the common last step that both the upload
 * path and the nothing-to-upload path call. Instances are built by dependency injection, either
 * through the annotated constructor or AddressBookSyncFactory.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import javax.inject.Inject;

public final class AddressBookSync {

    final TrackingInfo accountRepository;

    final UserDataStore contactStore;

    final ChatService uploader;

    final ChatGateway syncState;

    final MailAccountLookup reader;

    final UserPreferences session;

    public final Context context;

    @Inject
    public AddressBookSync(Context context, UserDataStore contactStore, ChatGateway syncState,
            UserPreferences session, ChatService uploader, MailAccountLookup reader, TrackingInfo accountRepository) {
        this.context = context;
        this.contactStore = contactStore;
        this.syncState = syncState;
        this.session = session;
        this.uploader = uploader;
        this.reader = reader;
        this.accountRepository = accountRepository;
    }

    /**
     * Sends the agenda version stored in preferences and the upload version, which is null when no
     * contacts were uploaded. AddressBookSync$3 updates the stored version when the fetch
     * completes.
     */
    final void syncContacts(final String libSyncVersion, final SuccessErrorCallback<Boolean, Boolean> callback) {
        final String currentSyncVersion = session.getAgendaSyncVersion();
        uploader.fetchRoster(currentSyncVersion, libSyncVersion, new AddressBookSync$3(this, callback));
    }
}
