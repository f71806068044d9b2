package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.util.Clock;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.lastonline.LastActivityEnabledIQ;
import com.meltarix.portal.mobilemessenger.xmpp.lastonline.LastActivityIQ;
import com.meltarix.portal.mobilemessenger.xmpp.lastonline.LastActivityQueryIQ;
import com.jakewharton.rxrelay.PublishRelay;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jxmpp.util.XmppStringUtils;

/**
 * Retrieves and publishes information about the availability of contacts.
 *
 */
public final class PresenceBackend extends AbstractXmppBackend {

    /**
     * Receives every BuddyPresence published by PresenceBackend$1.
     */
    public PublishRelay<BuddyPresence> presences = PublishRelay.create();
    final Clock clock;

    public PresenceBackend(ChatService chatService, Clock clock) {
        super(chatService);
        this.clock = clock;

    }

    /**
     * Sends a LastActivityEnabledIQ for the current user and waits for the server's answer.
     */
    public final void setCarbons(boolean enabled) throws MessengerException, GatewayException {
        final String activatedUserJid = getConnection().getUser().asBareJid().toString();

        final LastActivityEnabledIQ activationIQ = new LastActivityEnabledIQ(activatedUserJid, enabled);
        sendIqSync(activationIQ);
    }

    /**
     * Tries to get the last online time of the given contact.
     * This may fail in various situations, see the XMPP error type for details.
     *
     * @param contact The contact you are asking for.
     * @return The presence of the contact.
     *     status is {@link com.meltarix.portal.mobilemessenger.data.BuddyPresence.Status#PRESENCE_FORBIDDEN} if the server refused to provide the last presence information.
     *     Otherwise status is {@link com.meltarix.portal.mobilemessenger.data.BuddyPresence.Status#PRESENCE_OFFLINE}).
     */
    @Nonnull
    public final BuddyPresence queryPresence(@Nonnull final String contact) throws MessengerException, GatewayException {
        String from = getConnection().getUser().toString();
        String to = XmppStringUtils.parseBareJid(contact);
        final LastActivityQueryIQ request = new LastActivityQueryIQ(from, to);

        try {
            final Stanza result = sendIqSync(request);
            if (result instanceof LastActivityIQ) {
                // The reply gives seconds since last activity, so last seen is now minus that. For
                // example, 90 s at now = 1,000,000 ms gives 910,000 ms.
                long timestamp = clock.currentTimeMillis() - TimeUnit.SECONDS.toMillis(((LastActivityIQ) result).seconds);
                return new BuddyPresence(result.getFrom().asBareJid().toString(),
                                timestamp,
                                BuddyPresence.Status.PRESENCE_OFFLINE);

            }
            // Any other reply type is treated as a bad answer rather than a presence.
            throw new IllegalArgumentException("Missing field in server answer");

        } catch (final MessengerException mex) {
            // Only an XMPP forbidden error becomes a FORBIDDEN presence; every other error is
            // rethrown. This presence uses the contact as passed in, while a successful reply uses
            // the reply's sender address.
            if (mex.errorType == MessengerException.ErrorType.XMPP_ERROR) {
                final XMPPException.XMPPErrorException xmppError = (XMPPException.XMPPErrorException) mex.cause;
                final XMPPError modelError = xmppError.getXMPPError();
                switch (modelError.getCondition()) {
                    case forbidden:
                        return new BuddyPresence(contact,
                                BuddyPresence.Status.PRESENCE_FORBIDDEN);
                }
            }
            throw mex;
        }
    }

}
