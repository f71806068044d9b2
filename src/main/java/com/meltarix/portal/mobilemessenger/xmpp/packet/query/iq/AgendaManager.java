/*
 * Smack manager for the buddy list of one connection: it sends a buddy version query or an
 * add-contacts request and blocks until the reply arrives. The static block registers the parser
 * for the buddies query element once, when the class is loaded, so replies can become
 * BuddyResultIq before any request is sent. Both methods follow one pattern. Each sends the
 * request through a stanza collector and waits up to the connection's reply timeout. No response,
 * a lost connection, an error reply or an interrupt is rethrown as IOException.
 */
package com.meltarix.portal.mobilemessenger.xmpp.packet.query.iq;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressEntry;
import com.meltarix.portal.mobilemessenger.xmpp.iq.parse.BuddyQueryProvider;
import com.meltarix.portal.mobilemessenger.xmpp.iq.request.AddContactsIq;
import com.meltarix.portal.mobilemessenger.xmpp.iq.request.BuddyResultIq;
import com.meltarix.portal.mobilemessenger.xmpp.iq.request.BuddyVersionQueryIq;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;

public final class AgendaManager extends Manager {
    static {
        ProviderManager.addIQProvider("query", "urn:1and1:xmpp:buddies", new BuddyQueryProvider());
    }

    public AgendaManager(XMPPConnection connection) {
        super(connection);
    }

    public final BuddyResultIq requestBuddies(boolean flag) throws IOException {
        BuddyVersionQueryIq buddyVersionQueryIq = new BuddyVersionQueryIq(flag);
        try {
            Logger2.debug2("AgendaManager", "starting requestBuddies()");
            // The reply is parsed by the provider registered above and cast to BuddyResultIq. An
            // error reply or a timeout throws instead and is caught below.
            BuddyResultIq result = (BuddyResultIq) connection().createStanzaCollectorAndSend(buddyVersionQueryIq).nextResultOrThrow(connection().getReplyTimeout());
            Logger2.debug2("AgendaManager", "requestBuddies() finished successfully");
            return result;
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e) {
            // Callers see one IOException type whatever the cause, with the original exception
            // kept as its cause.
            throw new IOException(e);
        }
    }

    public final BuddyResultIq addContacts(@Nonnull List<AddressEntry> list) throws IOException {
        AddContactsIq addContactsIq = new AddContactsIq(list);
        try {
            Logger2.debug2("AgendaManager", "starting addContacts()");
            BuddyResultIq result = (BuddyResultIq) connection().createStanzaCollectorAndSend(addContactsIq).nextResultOrThrow(connection().getReplyTimeout());
            Logger2.debug2("AgendaManager", "addContacts() finished successfully");
            return result;
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e) {
            throw new IOException(e);
        }
    }
}
