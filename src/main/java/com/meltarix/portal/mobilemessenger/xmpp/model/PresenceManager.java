/*
 * Drives presence on the backend's connection. start sends an available presence with priority -1,
 * then registers the backend's async stanza listener and filter pair, and logs rather than throws
 * if either step fails. setAvailable forwards its flag to the backend's carbons setting, and stop
 * does nothing.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceBackend;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceBackend$1;
import com.meltarix.portal.mobilemessenger.xmpp.PresenceBackend$2;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class PresenceManager implements PresenceCallbacks {
    public final PresenceBackend service;

    private static final Logger logger = Logger.getLogger(PresenceManager.class.getSimpleName());

    public PresenceManager(PresenceBackend service) {
        this.service = service;
    }

    public final void setAvailable(boolean available) throws MessengerException, GatewayException {
        service.setCarbons(available);
    }

    @Override
    public final void start() {
        try {
            XMPPConnection connection = service.getConnection();

            final Presence directed = new Presence(Presence.Type.available);
            // In XMPP a negative priority keeps messages addressed to the bare address from being
            // routed to this resource.
            directed.setPriority(-1);
            connection.sendStanza(directed);

            service.getConnection().addAsyncStanzaListener(
                    new PresenceBackend$1(service),
                    new PresenceBackend$2(service));
        } catch (SmackException.NotConnectedException | GatewayException | InterruptedException e) {
            logger.log(Level.SEVERE, "error sending available background presence or trying to listen to presenceupdates", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void stop() {
    }
}
