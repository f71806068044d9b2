/*
 * Runs end-to-end history tests between Device instances that talk to the server of the
 * StandInClients rule. online logs a device in and polls until it is ONLINE, history attaches a
 * HistoryManager plugin, sync blocks until a listener reports one sync finished, and texts reads
 * the stored message texts for a peer. The tests cover paging through missed messages without
 * duplicates, a chat purge reaching another client of the same account, and a sync that continues
 * past a deletion this client never stored.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.history.mam.XmppHistoryBackend;
import com.meltarix.portal.mobilemessenger.xmpp.ConnectionState;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {
    @Rule
    public final StandInClients clients = new StandInClients();

    private void online(Device device) throws Exception {
        online(device, "phone");
    }

    /** Logs in as the program does, under the given resource: one account may have several clients. */
    private static void online(Device device, String resource) throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // sendReceipt gets the server domain from resources, the loopback host and the configured
        // port; sendInvitation gets the account's jid, token and resource.
        device.manager.sendReceipt(resources.getString(R.string.server_domain), "127.0.0.1", resources.getInteger(R.integer.server_port));
        device.manager.sendInvitation(device.jid, device.token, resource);
        // The loop polls at most 100 times at 100 ms, about 10 seconds, before the assertion
        // decides.
        for (int i = 0; i < 100 && device.manager.getRepository() != ConnectionState.ONLINE; i++) {
            Thread.sleep(100);
        }
        assertEquals(ConnectionState.ONLINE, device.manager.getRepository());
    }

    private static List<String> texts(Device device, String peer) {
        List<String> texts = new ArrayList<>();
        // A chat that does not exist yet yields an empty list, so callers can poll before anything
        // has arrived.
        Chat chat = device.chats.findChat(peer);
        if (chat != null) {
            for (ChatMessage message : device.messages.getByThread(chat.getId())) {
                texts.add(message.getMessage());
            }
        }
        return texts;
    }

    /** Joins the history plugin as the program does and runs one sync to its end. */
    private static HistoryManager history(Device device) {
        HistoryDeleteProcessor deletions = new HistoryDeleteProcessor(device.chats, device.messages);
        HistoryManager history = new HistoryManager(new XmppHistoryBackend(device.manager, device.preferences, device.chats, deletions),
                new ChatProviderImpl(device.chats, device.messages, null), device.chats, device.messages);
        // The plugin is registered on the device's manager before the caller starts any sync.
        device.manager.addPlugin(history);
        return history;
    }

    private static void sync(HistoryManager history) throws InterruptedException {
        Semaphore done = new Semaphore(0);
        // Each finished sync releases one permit.
        HistoryListener listener = done::release;
        // The listener is added before sync starts, so a quick finish is not missed, and it is
        // removed afterwards, so a later sync waits on its own semaphore.
        history.listeners.add(listener);
        history.sync();
        assertTrue("sync did not end", done.tryAcquire(30, TimeUnit.SECONDS));
        history.listeners.remove(listener);
    }

    @Test
    public void offlineUserSyncsMissedMessagesPageByPageInOrderOnce() throws Exception {
        // With pages of 2, the five messages span three pages: 2, 2 and 1.
        clients.server.mamPageSize = 2;
        Device alice = new Device(clients, "+491510000101");
        Device bob = new Device(clients, "+491510000102");
        online(alice);
        online(bob);
        alice.awaitPublicKey(bob.jid);
        bob.manager.connect();
        for (int i = 1; i <= 5; i++) {
            ChatMessage message = alice.sender.createMessage(bob.jid, "missed " + i, ChatMessage.ChatType.USER);
            // A null result means the send completed within 20 seconds.
            assertNull(alice.sender.sendPrivateMessage(message).timeout(20, TimeUnit.SECONDS).get());
        }

        online(bob);
        HistoryManager history = history(bob);
        sync(history);
        // The second sync must add nothing: each text appears once, in send order.
        sync(history);

        assertEquals(List.of("missed 1", "missed 2", "missed 3", "missed 4", "missed 5"), texts(bob, alice.jid));
    }

    @Test
    public void purgedChatIsGoneFromTheServerAndTheOtherClientDropsIt() throws Exception {
        Device alice = new Device(clients, "+491510000111");
        Device bobPhone = new Device(clients, "+491510000112");
        // the same number written another way: the same account, on a device of its own
        Device bobTablet = new Device(clients, "+49 1510000112");
        online(alice);
        online(bobPhone, "phone");
        online(bobTablet, "tablet");
        // The phone's backend is kept to query server history and to call setUserId directly.
        XmppHistoryBackend phoneHistory = (XmppHistoryBackend) history(bobPhone).service;
        history(bobTablet);
        alice.awaitPublicKey(bobPhone.jid);
        ChatMessage message = alice.sender.createMessage(bobPhone.jid, "to be deleted", ChatMessage.ChatType.USER);
        assertNull(alice.sender.sendPrivateMessage(message).timeout(20, TimeUnit.SECONDS).get());
        for (int i = 0; i < 100 && texts(bobTablet, alice.jid).isEmpty(); i++) {
            Thread.sleep(100);
        }
        // its text only if the tablet's key was the one published when Alice fetched Bob's
        assertEquals(1, texts(bobTablet, alice.jid).size());
        // The archive id comes from the tablet's stored copy and is then used to query history
        // through the phone's backend.
        String archiveId = bobTablet.messages.findByKeys(alice.jid, message.getMessageId()).getArchiveId();
        assertEquals(1, phoneHistory.loadChatHistory(archiveId, alice.jid, false).messages.size());

        // After this call with Alice's JID, the tablet's copy must vanish and the server history
        // for that archive id must be empty.
        phoneHistory.setUserId(alice.jid);

        for (int i = 0; i < 100 && !texts(bobTablet, alice.jid).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), texts(bobTablet, alice.jid));
        assertEquals(0, phoneHistory.loadChatHistory(archiveId, alice.jid, false).messages.size());
    }

    @Test
    public void syncGoesOnPastTheDeletionOfAMessageThisClientNeverHad() throws Exception {
        Device alice = new Device(clients, "+491510000121");
        Device bobPhone = new Device(clients, "+491510000122");
        online(alice);
        online(bobPhone, "phone");
        alice.awaitPublicKey(bobPhone.jid);
        ChatMessage deleted = alice.sender.createMessage(bobPhone.jid, "deleted", ChatMessage.ChatType.USER);
        assertNull(alice.sender.sendPrivateMessage(deleted).timeout(20, TimeUnit.SECONDS).get());
        ChatMessage stored = null;
        // The loop waits until the phone has stored the message with an archive id, which the
        // purge needs.
        for (int i = 0; i < 100 && (stored == null || stored.getArchiveId() == null); i++) {
            Thread.sleep(100);
            stored = bobPhone.messages.findByKeys(alice.jid, deleted.getMessageId());
        }
        // another client of bob's deletes that one message (the app itself purges whole chats only)
        final String archiveId = stored.getArchiveId();
        // The child element carries the archive id as an attribute and Alice's JID as a jid
        // element.
        IQ purge = new IQ("purge", "urn:1and1:xmpp:mam") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("id", archiveId).rightAngleBracket();
                xml.element("jid", alice.jid);
                return xml;
            }
        };
        purge.setType(IQ.Type.set);
        // nextResultOrThrow throws if the server answers with an error or no answer arrives.
        bobPhone.manager.getConnection().createStanzaCollectorAndSend(purge).nextResultOrThrow();
        bobPhone.manager.connect();
        ChatMessage later = alice.sender.createMessage(bobPhone.jid, "later", ChatMessage.ChatType.USER);
        assertNull(alice.sender.sendPrivateMessage(later).timeout(20, TimeUnit.SECONDS).get());

        // The new tablet client never stored the deleted message, so its sync meets that deletion
        // cold.
        Device bobTablet = new Device(clients, "+49 1510000122");
        online(bobTablet, "tablet");
        sync(history(bobTablet));
        // The message sent after the purge is stored, which shows the sync ran past the deletion.
        assertNotNull(bobTablet.messages.findByKeys(alice.jid, later.getMessageId()));
    }
}
