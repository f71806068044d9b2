/*
 * Presence entry for an id with an optional last-seen time; the one-argument constructor leaves
 * timestamp null.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public final class PresenceInfo {
    public final String id;
    public Long timestamp;

    public PresenceInfo(String id) {
        this.id = id;
    }

    public PresenceInfo(String id, Long lastSeen) {
        this.id = id;
        this.timestamp = lastSeen;
    }
}
