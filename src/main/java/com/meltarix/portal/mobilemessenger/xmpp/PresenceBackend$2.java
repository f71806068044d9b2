/*
 * Stanza filter that accepts exactly the stanzas that are Presence instances and rejects all
 * others.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public final class PresenceBackend$2 implements StanzaFilter {
    final PresenceBackend backend;

    public PresenceBackend$2(PresenceBackend backend) {
        this.backend = backend;
    }

    @Override
    public final boolean accept(Stanza stanza) {
        return stanza instanceof Presence;
    }
}
