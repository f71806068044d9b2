package com.meltarix.portal.mobilemessenger.gateway.messaging;

import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileData;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileKey;

import java.io.IOException;
import java.util.List;

/**
 * Top-level abstraction for messaging-related functions.
 */
public interface MessageGateway {

    /**
     * Retrieves profile data for a list of JIDs.
     *
     * @param from the local user (for presence updates)
     * @param jids list of JIDS whose profiles should be retrieved
     * @return profile data for the given JIDs
     * @throws IOException if the backend cannot be reached or an unexpected response is received
     */
    public abstract com.meltarix.portal.mobilemessenger.xmpp.model.ProfileData fetchProfileData(PresenceInfo from, ProfileKey... jids) throws IOException;

    /**
     * Returns list of JIDs of clients for maintaining presence.
     *
     * @param jids list of JIDs
     * @return list of presence info
     * @throws IOException if the backend cannot be reached or an unexpected response is received
     */
    public abstract List<PresenceInfo> checkVersions(List<PresenceInfo> jids) throws IOException;

    /**
     * Updates rich profile settings of a user.
     *
     * @param data profile update
     * @return updated profile data if successful
     * @throws IOException if the update has failed
     */
    public abstract ProfileData fetchProfileData(ProfileUpdate data) throws IOException;
}
