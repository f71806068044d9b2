/*
 * Registers a push token with the server by sending an IQ and waiting for its reply, then turns
 * the outcome into one of the integer codes in RegistrationResult. register reports failures from
 * sendRequest as codes instead of exceptions, and splits error replies further by their error
 * type.
 */
package com.meltarix.portal.mobilemessenger.xmpp.push;

import com.meltarix.portal.mobilemessenger.xmpp.push.iq.RegisterIq;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public final class PushManager extends Manager {
    public PushManager(XMPPConnection connection) {
        super(connection);
    }

    public final int register(String token, String app) {
        try {
            sendRequest(new RegisterIq(token, app));
        } catch (Exception thrown) {
            XMPPError error = null;
            if (thrown instanceof XMPPException.XMPPErrorException) {
                error = ((XMPPException.XMPPErrorException) thrown).getXMPPError();
            } else if (thrown instanceof SmackException.NoResponseException) {
                return RegistrationResult.NO_RESPONSE;
            } else if (thrown instanceof SmackException.NotConnectedException) {
                return RegistrationResult.NOT_CONNECTED;
            }
            // Error reply types map directly: a reply of type wait gives WAIT (4). Any other error
            // type, or any other exception such as an interruption, gives OTHER_ERROR (7).
            if (error != null) {
                switch (error.getType()) {
                    case WAIT:
                        return RegistrationResult.WAIT;
                    case CANCEL:
                        return RegistrationResult.CANCEL;
                    case MODIFY:
                        return RegistrationResult.MODIFY;
                    default:
                        return RegistrationResult.OTHER_ERROR;
                }
            }
            return RegistrationResult.OTHER_ERROR;
        }
        return RegistrationResult.OK;
    }

    public final void sendRequest(IQ iq) throws Exception {
        XMPPConnection connection = connection();
        // Requires a logged-in session, not just an open connection. Otherwise
        // NotConnectedException is thrown without sending anything, which register reports as
        // NOT_CONNECTED.
        if (!connection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        final StanzaCollector collector = connection.createStanzaCollectorAndSend(iq);
        // Blocks for up to the connection's reply timeout. No reply raises NoResponseException and
        // an error reply raises XMPPErrorException, and register maps both to codes.
        collector.nextResultOrThrow(connection.getPacketReplyTimeout());
    }

    public static final class RegistrationResult {

        public static final int OK = 1;
        public static final int NOT_CONNECTED = 2;
        public static final int NO_RESPONSE = 3;

        public static final int WAIT = 4;
        public static final int CANCEL = 5;
        public static final int MODIFY = 6;
        public static final int OTHER_ERROR = 7;

        private static final int[] values = new int[]{OK, NOT_CONNECTED, NO_RESPONSE, WAIT, CANCEL, MODIFY, OTHER_ERROR};

    }

}
