/*
 * Sends an SMS invitation IQ when an archive result arrives and turns a failed request into an
 * SmsException. onArchiveResult builds an InviteIQ from the phone number and country code, reuses
 * the archive ID as its stanza ID, and blocks in sendIqSync until the server answers.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.ArchiveCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;
import com.meltarix.portal.mobilemessenger.xmpp.sms.InviteIQ;
import com.meltarix.portal.mobilemessenger.xmpp.sms.UserJidExtension;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public final class InvitationBackend extends AbstractXmppBackend implements ArchiveCallback {
    private static final String TAG = "XMPPInvitationBackend";

    public InvitationBackend(ChatService connectionHolder) {
        super(connectionHolder);
    }

    /**
     * Implements {@link ArchiveCallback}.
     */
    @Override
    public final void onArchiveResult(String archiveId, String phoneNumber, String countryCode)
            throws SmsException {
        InviteIQ iq = new InviteIQ(phoneNumber, countryCode);
        // sendIqSync requires a stanza ID, so the archive ID is set before sending.
        iq.setStanzaId(archiveId);
        // The response itself is not needed
        try {
            sendIqSync(iq);
        } catch (MessengerException exception) {
            Logger2.debug2(TAG, "Invitation error! " + exception);
            Throwable t = exception.getCause();
            // Only an XMPP error reply is mapped; a timeout, a lost connection or any other cause
            // goes on to generalError below.
            if (t instanceof XMPPException.XMPPErrorException) {
                // Map the XMPP error condition to an SMS error
                XMPPError error = ((XMPPException.XMPPErrorException) t).getXMPPError();
                switch (error.getCondition()) {
                    case forbidden:
                        throw SmsException.quotaExceeded();
                    case bad_request:
                        throw SmsException.invalidPhoneNumber();
                    case not_allowed:
                        // The value of the user-jid extension on the error is handed to
                        // userAlreadyRegistered.
                        UserJidExtension ext = error.getExtension("user-jid", "urn:1and1:xmpp:sms");
                        throw SmsException.userAlreadyRegistered(ext.value);
                    default:
                        break;
                }
            }
            // Reached for every failure not thrown above, including conditions the switch leaves
            // to default.
            throw SmsException.generalError();
        }
    }
}
