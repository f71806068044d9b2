package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.profile.ProfileGateway;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.Profile;
import com.meltarix.portal.mobilemessenger.xmpp.ProfileEntry;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileField;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileListQueryIQ;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileListResultIQ;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileQueryIQ;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileResultIQ;
import com.meltarix.portal.mobilemessenger.xmpp.backend.extension.profile.ProfileUpdateIQ;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;

/**
 * Queries and updates user profiles.
 *
 */
public final class ProfileBackend extends AbstractXmppBackend implements ProfileGateway {

    public ProfileBackend(ChatService chatService) {
        super(chatService);
    }

    @Override
    public final List<ProfileEntry> queryProfiles(List<ProfileEntry> entries) throws IOException {
        // copies of the entries with normalized JIDs
        ArrayList<ProfileEntry> requestEntries = new ArrayList<>(entries.size());
        // Requests are built from copies with normalized JIDs, so the caller's entries are not
        // modified; meta is carried over unchanged.
        for (ProfileEntry entry : entries) {
            ProfileEntry requestEntry = new ProfileEntry(StringUtils.normalizeJid(entry.jid));
            requestEntry.meta = entry.meta;
            requestEntries.add(requestEntry);
        }
        StanzaCollector collector = sendIqWithCollector(new ProfileListQueryIQ(requestEntries));
        try {
            // Waits up to 60 seconds. A timeout, an error reply, an interruption or a lost
            // connection becomes an IOException. The result entries are returned in a new list.
            ProfileListResultIQ result = (ProfileListResultIQ) collector.nextResultOrThrow(60000L);
            return new ArrayList<>(result.entries);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }

    @Override
    public final Profile updateProfile(ProfileUpdate update) throws IOException {
        // Same 60-second wait and IOException wrapping as queryProfiles.
        StanzaCollector collector = sendIqWithCollector(new ProfileUpdateIQ(update));
        try {
            return ((ProfileResultIQ) collector.nextResultOrThrow(60000L)).profile;
        } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get profile update IQ result", e);
        }
    }

    @Override
    public final Profile queryProfile(ProfileEntry entry, ProfileField... fields) throws IOException {
        ProfileQueryIQ request = new ProfileQueryIQ(StringUtils.normalizeJid(entry.jid));
        // Duplicate fields collapse in the set; with no fields given, the set is empty.
        request.fields = new HashSet<>(Arrays.asList(fields));
        StanzaCollector collector = sendIqWithCollector(request);
        try {
            return ((ProfileResultIQ) collector.nextResultOrThrow(60000L)).profile;
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }
}
