/*
 * Profile sync, update and lookup for the MessageGateway, each done as one IQ round trip. Every
 * method builds a request IQ, sends it through createCollectorAndSend, and blocks up to 60000 ms
 * for the result. It then casts the result to the expected result IQ type and wraps Smack timeout,
 * error, interruption and disconnection failures in IOException.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.gateway.messaging.MessageGateway;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileData;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileGetIQ;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileKey;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileQueryResultIQ;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileSetIQ;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileSyncIQ;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileSyncResultIQ;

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
public final class ProfileBackend extends AbstractXmppBackend implements MessageGateway {

    public ProfileBackend(ChatService chatService) {
        super(chatService);
    }

    @Override
    public final List<PresenceInfo> checkVersions(List<PresenceInfo> entries) throws IOException {
        StanzaCollector collector = createCollectorAndSend(new ProfileSyncIQ(entries));
        try {
            // The returned list is a new ArrayList built from the result's juids, so callers can
            // modify it without affecting the result IQ.
            ProfileSyncResultIQ result = (ProfileSyncResultIQ) collector.nextResultOrThrow(60000L);
            return new ArrayList<>(result.juids);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }

    @Override
    public final ProfileData fetchProfileData(ProfileUpdate update) throws IOException {
        // Same 60-second wait and IOException wrapping as checkVersions.
        StanzaCollector collector = createCollectorAndSend(new ProfileSetIQ(update));
        try {
            return ((ProfileQueryResultIQ) collector.nextResultOrThrow(60000L)).profile;
        } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get profile update IQ result", e);
        }
    }

    @Override
    public final ProfileData fetchProfileData(PresenceInfo entry, ProfileKey... fields) throws IOException {
        ProfileGetIQ request = new ProfileGetIQ(entry.id);
        // The requested keys go into a HashSet, which drops duplicates and does not keep the
        // argument order; passing no fields gives an empty key set.
        request.keys = new HashSet<>(Arrays.asList(fields));
        StanzaCollector collector = createCollectorAndSend(request);
        try {
            return ((ProfileQueryResultIQ) collector.nextResultOrThrow(60000L)).profile;
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException | SmackException.NotConnectedException e) {
            throw new IOException("Could not get IQ result", e);
        }
    }
}
