/*
 * Turns each incoming presence stanza into a BuddyPresence and pushes it to the owning
 * PresenceBackend's presences relay. Offline events are stamped with the backend clock and online
 * events carry no time. Some presences, such as available ones with priorities other than -1, 0 or
 * Integer.MIN_VALUE, or other presence types, publish nothing.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Publishes the presence of a contact for incoming {@link Presence} stanzas.
 *
 */
public final class PresenceBackend$1 implements StanzaListener {
    final PresenceBackend backend;

    public PresenceBackend$1(PresenceBackend backend) {
        this.backend = backend;
    }

    @Override
    public final void processStanza(Stanza presence) throws SmackException.NotConnectedException {
        // The cast requires a Presence; any other stanza would throw ClassCastException.
        final Presence openfirePresence = (Presence) presence;
        // The resource is dropped, so presences from all of a contact's devices are reported under
        // the same bare JID.
        final String contact = openfirePresence.getFrom().asBareJid().toString();
        final long lastOfflineTimestamp = backend.clock.currentTimeMillis();
        final Presence.Type openfirePresenceType = openfirePresence.getType();
        final int priority = openfirePresence.getPriority();

        // Unavailable counts as offline, and so does available with priority -1. For example,
        // available with priority -1 publishes PRESENCE_OFFLINE with the clock time.
        if (Presence.Type.unavailable.equals(openfirePresenceType) || (Presence.Type.available.equals(openfirePresenceType) && -1 == priority)) {
            backend.presences.call(new BuddyPresence(contact, lastOfflineTimestamp, BuddyPresence.Status.PRESENCE_OFFLINE));
            Logger2.debug2("XMPPPresenceBackend", contact + " offline at: " + lastOfflineTimestamp);
        } else if (Presence.Type.available.equals(openfirePresence.getType()) && (0 == priority || Integer.MIN_VALUE == priority)) {
            //TODO implement a Presence.Type.isAvailable() that includes 0 and Integer.MIN_VALUE.
            backend.presences.call(new BuddyPresence(contact, BuddyPresence.Status.PRESENCE_ONLINE));
            Logger2.debug2("XMPPPresenceBackend", contact + "  online");
        }
    }
}
