package com.meltarix.portal.mobilemessenger.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.xmpp.chatstate.ChatStateElement;
import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;
import com.meltarix.portal.mobilemessenger.xmpp.model.AccountCredentials;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressEntry;
import com.meltarix.portal.mobilemessenger.xmpp.model.AddressType;
import com.meltarix.portal.mobilemessenger.xmpp.model.LifecycleCallback;
import com.meltarix.portal.mobilemessenger.xmpp.model.RosterListener;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XmppConnectionManager2Test {
    @Rule
    public final StandInClients clients = new StandInClients();
    private String domain;
    private int port;

    /**
     * Despite its name, this method only reads the domain and port named in the app's resources;
     * the rule has already started the server.
     */
    @Before
    public void startServer() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        domain = resources.getString(R.string.server_domain);
        port = resources.getInteger(R.integer.server_port);
    }

    private Device online(String phone) throws Exception {
        Device device = new Device(clients, phone);
        clients.online(device);
        return device;
    }

    /** Polls until the call gives non-null, for at most ten seconds. */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        // 100 polls at 100 ms intervals give the ten-second limit; a value that appears between
        // polls is seen on the next one.
        for (int i = 0; i < 100; i++) {
            T value = call.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // The helper never returns null: a timeout fails the test here instead of handing null to
        // the caller.
        throw new AssertionError("timed out");
    }

    /** Tells the push registration's outcome into the queue. */
    private static LifecycleCallback pushOutcome(BlockingQueue<String> outcomes) {
        // onOpen means the registration succeeded and onClose means the server refused it; the
        // empty-token test expects the refused case.
        return new LifecycleCallback() {
            @Override
            public void onOpen() {
                outcomes.add("push registered");
            }

            @Override
            public void onClose() {
                outcomes.add("push refused");
            }
        };
    }

    @Test
    public void logsInWithItsTokenAndAWrongTokenIsAnInvalidToken() throws Exception {
        String[] alice = clients.register("+491510000001");
        XmppConnectionManager2 manager = clients.newManager();
        // a listener that goes once told, as ServerConnection's login waiter does: the others are told still
        manager.addAddress(new StandInClients.QuietTransport() {
            @Override
            public void close() {
                manager.removeAddress(this);
            }
        });
        assertNull(clients.login(manager, domain, port, alice[0], alice[1]));
        // A null login error goes together with the ONLINE state; the refused login below leaves
        // the manager OFFLINE instead.
        assertEquals(ConnectionState.ONLINE, manager.getRepository());
        manager.connect();

        XmppConnectionManager2 refused = clients.newManager();
        // Registration and login use the same JID, so only the token differs and the server
        // reports it as invalid.
        assertEquals(LoginErrorType.LOGIN_ERROR_INVALID_TOKEN, clients.login(refused, domain, port, alice[0], "wrong"));
        assertEquals(ConnectionState.OFFLINE, refused.getRepository());
    }

    @Test
    public void aTaskQueuedWhileOfflineRunsOnceOnline() throws Exception {
        String[] alice = clients.register("+491510000002");
        XmppConnectionManager2 manager = clients.newManager();
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        manager.fetchHistory("push-token-2", "messenger", pushOutcome(outcomes));
        // Nothing may arrive within 200 ms while the manager has no connection, which shows that
        // the registration waits in the queue.
        assertNull(outcomes.poll(200, TimeUnit.MILLISECONDS));
        assertNull(clients.login(manager, domain, port, alice[0], alice[1]));
        assertEquals("push registered", outcomes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void textMessageIsAckedReceivedDecryptedAndReportedDelivered() throws Exception {
        Device alice = online("+491510000011");
        Device bob = online("+491510000012");
        // once Bob's start() has published his key (it goes out after login, on the task queue)
        waitFor(() -> alice.keyblocks.getCurrentPublicKey(bob.jid, true));
        ChatMessage message = alice.sender.createMessage(bob.jid, "hello bob", ChatMessage.ChatType.USER);
        // A null result within 20 seconds means the send went through; an error or a timeout fails
        // the test.
        assertNull(alice.sender.sendPrivateMessage(message).timeout(20, TimeUnit.SECONDS).get());

        // stored DELIVERED, then switched once its receipt went out
        ChatMessage received = waitFor(() -> {
            // findByKeys looks the message up by sender JID and message id. Returning null keeps
            // waitFor polling until the stored state reaches DELIVERY_ACKNOWLEDGED.
            ChatMessage stored = bob.messages.findByKeys(alice.jid, message.getMessageId());
            return stored != null && stored.getState() == ChatMessage.State.DELIVERY_ACKNOWLEDGED ? stored : null;
        });
        assertEquals("hello bob", received.getMessage());
        ChatMessage sent = waitFor(() -> {
            // findLocal looks the message up by its local database id, because this is the
            // sender's own stored copy.
            ChatMessage stored = alice.messages.findLocal(message.getId());
            return stored.getState() == ChatMessage.State.DELIVERY_ACKNOWLEDGED ? stored : null;
        });
        // the server ack's archive id, the one the routed copy carries (the receipt has another)
        assertNotNull(sent.getArchiveId());
        // Both sides must record the same archive id, which is why the check compares with the
        // received copy and not with the receipt.
        assertEquals(received.getArchiveId(), sent.getArchiveId());
    }

    @Test
    public void composingAndPausedReachTheOtherUsersTypingIndication() throws Exception {
        Device alice = online("+491510000021");
        Device bob = online("+491510000022");
        BlockingQueue<TypingIndication> typing = new LinkedBlockingQueue<>();
        alice.typing.typingSubject.subscribe(typing::add);
        for (TypingIndication.Indication indication : new TypingIndication.Indication[] {
                TypingIndication.Indication.COMPOSING, TypingIndication.Indication.PAUSED}) {
            // as DefaultTypingIndicationService sends it
            Message state = new Message(JidCreate.from(alice.jid), Message.Type.chat);
            state.addExtension(new ChatStateElement(indication));
            bob.manager.getConnection().sendStanza(state);
        }
        assertEquals(new TypingIndication(bob.jid, bob.jid, TypingIndication.Indication.COMPOSING), typing.poll(10, TimeUnit.SECONDS));
        assertEquals(new TypingIndication(bob.jid, bob.jid, TypingIndication.Indication.PAUSED), typing.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void foregroundPresenceArrivesAndLastSeenIsSecondsOrHidden() throws Exception {
        Device alice = online("+491510000031");
        Device bob = online("+491510000032");
        BlockingQueue<AccountCredentials> buddies = new LinkedBlockingQueue<>();
        // Syncing Bob's phone number makes him Alice's buddy. The roster update must name his JID,
        // and onSync is treated as a refusal.
        alice.manager.syncAddresses(Collections.singletonList(new AddressEntry("+491510000032", AddressType.PHONE)), new RosterListener() {
            @Override
            public void onRosterUpdate(String version, List<AccountCredentials> contacts) {
                buddies.addAll(contacts);
            }

            @Override
            public void onSync() {
                fail("buddies refused");
            }
        });
        assertEquals(bob.jid, buddies.poll(10, TimeUnit.SECONDS).userId);
        BlockingQueue<BuddyPresence> presences = new LinkedBlockingQueue<>();
        alice.presence.presences.subscribe(presences::add);

        // as ServiceConnection.sendActivePresence sends it when the app comes to the foreground
        Presence foreground = new Presence(Presence.Type.available);
        // A priority of 0 matches the stanza the app itself sends; it is sent over Bob's raw
        // connection.
        foreground.setPriority(0);
        bob.manager.getConnection().sendStanza(foreground);
        // an earlier presence of bob's (his state when alice's buddies came back) may arrive first
        BuddyPresence online = new BuddyPresence(bob.jid, BuddyPresence.Status.PRESENCE_ONLINE);
        BuddyPresence arrived = presences.poll(10, TimeUnit.SECONDS);
        // The loop skips other presences until Bob's online one arrives. If a poll times out,
        // arrived becomes null and the assertEquals below fails.
        while (arrived != null && !arrived.equals(online)) {
            arrived = presences.poll(10, TimeUnit.SECONDS);
        }
        assertEquals(online, arrived);

        long before = System.currentTimeMillis();
        BuddyPresence lastSeen = alice.presence.queryPresence(bob.jid);
        // The query reports OFFLINE with a last-seen time that must lie between two seconds before
        // the query and the moment of the check.
        assertEquals(BuddyPresence.Status.PRESENCE_OFFLINE, lastSeen.getStatus());
        assertTrue(lastSeen.getOfflineTime() >= before - 2000 && lastSeen.getOfflineTime() <= System.currentTimeMillis());

        bob.presenceManager.setAvailable(false);
        // Once Bob turns availability off, the same query gives FORBIDDEN, which is the hidden
        // case in the test name.
        assertEquals(BuddyPresence.Status.PRESENCE_FORBIDDEN, alice.presence.queryPresence(bob.jid).getStatus());
    }

    @Test
    public void pushAndSmsRegistrationSucceedAndAnInvitationToAUserGivesItsJid() throws Exception {
        Device alice = online("+491510000041");
        Device bob = online("+491510000042");
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        alice.manager.fetchHistory("push-token-1", "messenger", pushOutcome(outcomes));
        assertEquals("push registered", outcomes.poll(10, TimeUnit.SECONDS));
        // Errors go into the same queue with their text, so a refusal shows up in the failed
        // assertEquals.
        alice.manager.registerCallback(new SuccessErrorCallback<Void, Throwable>() {
            @Override
            public void onSuccess(Void result) {
                outcomes.add("sms registered");
            }

            @Override
            public void onError(Throwable error) {
                outcomes.add("sms refused: " + error);
            }
        });
        assertEquals("sms registered", outcomes.poll(10, TimeUnit.SECONDS));

        try {
            // Bob's number already has an account, so the call must throw userAlreadyRegistered
            // carrying Bob's JID instead of returning.
            alice.invitations.onArchiveResult("invite-1", "+491510000042", "join me");
            fail("invited a user");
        } catch (SmsException e) {
            assertEquals(SmsException.userAlreadyRegistered(bob.jid), e);
        }
    }

    @Test
    public void aRefusedPushRegistrationClosesAndAnInvitationToABadNumberIsAnInvalidNumber() throws Exception {
        Device alice = online("+491510000061");
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        // the server refuses an empty token as a modify error
        alice.manager.fetchHistory("", "messenger", pushOutcome(outcomes));
        assertEquals("push refused", outcomes.poll(10, TimeUnit.SECONDS));
        try {
            // "12" must be rejected as an invalid phone number by throwing.
            alice.invitations.onArchiveResult("invite-2", "12", "join me");
            fail("invited a bad number");
        } catch (SmsException e) {
            assertEquals(SmsException.invalidPhoneNumber(), e);
        }
    }

    @Test
    public void publicKeyIsPublishedAtLoginAndFetchedByTheOtherSide() throws Exception {
        Device alice = online("+491510000051");
        Device bob = online("+491510000052");
        // Bob fetches Alice's key; its bytes and its id must match her encryptor's public key and
        // derived key.
        PublicKey key = waitFor(() -> bob.keyblocks.getCurrentPublicKey(alice.jid, true));
        assertArrayEquals(alice.encryptor.getPublicKeyBytes(), key.getPublicKey());
        assertArrayEquals(alice.encryptor.getDerivedKey(), key.getPublicKeyId());
    }
}
