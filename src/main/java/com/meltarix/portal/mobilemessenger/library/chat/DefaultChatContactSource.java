/*
 * Implements ChatContactSource by writing mute state through the chat gateway and by building a
 * ProfileState for a contact. Profile loading first waits for the ProfileManager service, then
 * refreshes or fetches the profile, then reads it back from the user store to classify it.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.data.SystemUsers;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfileState;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import java.io.IOException;

import rx.Completable;
import rx.Single;
import rx.exceptions.Exceptions;

public final class DefaultChatContactSource implements ChatContactSource {

    private final ChatGateway chatSettings;

    private final UserDataStore profileStore;

    private final ServiceConnection serviceClient;

    public DefaultChatContactSource(final ChatGateway chatSettings, final UserDataStore profileStore, final ServiceConnection serviceClient) {
        this.chatSettings = chatSettings;
        this.profileStore = profileStore;
        this.serviceClient = serviceClient;
    }

    /**
     * The gateway call runs only when the Completable is subscribed.
     */
    @Override
    public Completable setChatMuted(final Chat chat, final boolean isMuted) {
        return Completable.fromAction(() -> applyChatMuted(isMuted, chat));
    }

    private void applyChatMuted(final boolean isMuted, final Chat chat) {
        // Muting stores -1 as the mute-until time. Unmuting calls unmuteChat on the chat.
        if (isMuted) {
            chatSettings.muteChatUntil(chat, -1L);
        } else {
            chatSettings.unmuteChat(chat);
        }
    }

    /**
     * Waits for the bound ProfileManager from the service connection, then does the blocking
     * refresh and lookup inside map; any exception thrown there fails the Single.
     */
    @Override
    public Single<ProfileState> loadContactProfile(final String contactJid) {
        return serviceClient.getService(ProfileManager.class).map(it -> fillProfile(contactJid, it));
    }

    /**
     * A stored profile is synced and an unknown one is loaded, and an IOException is rethrown
     * unchecked through Exceptions.propagate. The store is queried again afterwards so the state
     * reflects what the sync or load wrote. System users count as known without the isKnownUser
     * lookup, because the condition short-circuits.
     */
    private ProfileState fillProfile(final String contactJid, final ProfileManager profileManager) {
        final Profile existingProfile = profileStore.findProfile(contactJid);
        try {
            if (existingProfile != null) {
                profileManager.syncProfile(existingProfile);
            } else {
                profileManager.loadProfile(contactJid);
            }
        } catch (final IOException e) {
            throw Exceptions.propagate(e);
        }
        final Profile profile = profileStore.findProfile(contactJid);
        final boolean knownAccount = SystemUsers.isSystemUser(profile.getJid());
        final boolean contact = profileStore.isContact(profile.getJid());
        final boolean knownUser = knownAccount || profileStore.isKnownUser(profile.getJid());
        return new ProfileState(profile, knownAccount, contact, knownUser);
    }
}
