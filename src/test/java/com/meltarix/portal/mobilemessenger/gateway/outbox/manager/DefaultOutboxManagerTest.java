/*
 * Checks that DefaultOutboxManager, with one SendingOutboxComponent, sends a stored message in
 * RETRY state once the device is back online. It also checks that the manager marks a message past
 * its expiry as FAILED without sending it. writeOffline puts each message into RETRY by sending it
 * while the connection is down. The test then brings the device online, runs process once and
 * polls the receiver's store.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.outbox.component.SendingOutboxComponent;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ChatMessageOutboxItemProcessor;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiredMessageHandler;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiringItemProcessor;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultOutboxManagerTest {
    @Rule
    public final StandInClients clients = new StandInClients();

    /** Written while offline: the send fails and leaves it waiting in the store. */
    private static ChatMessage writeOffline(Device device, String to, String text, long age) {
        ChatMessage message = device.sender.createMessage(to, text, ChatMessage.ChatType.USER);
        // The time is backdated before the message is stored, so the stored copy looks age
        // milliseconds old to the expiry check; an age of 0 keeps the message fresh.
        message.setTime(System.currentTimeMillis() - age);
        device.messages.updateMessage(message);
        // onErrorComplete turns the failed send into completion so await returns, and the
        // assertion below confirms the failure left the message in RETRY.
        device.sender.sendPrivateMessage(message).onErrorComplete().await(10, TimeUnit.SECONDS);
        assertEquals(ChatMessage.State.RETRY, device.messages.findLocal(message.getId()).getState());
        return message;
    }

    @Test
    public void messageWrittenOfflineIsSentOnReconnectAndAnExpiredOneFails() throws Exception {
        Device alice = new Device(clients, "+491510000501");
        Device bob = new Device(clients, "+491510000502");
        clients.online(alice);
        clients.online(bob);
        // The receiver's public key is fetched while the sender is still online.
        alice.awaitPublicKey(bob.jid);
        alice.manager.connect();
        ChatMessage fresh = writeOffline(alice, bob.jid, "written offline", 0);
        // This message is eleven seconds old, old enough for ExpiringItemProcessor to treat it as
        // expired.
        ChatMessage expired = writeOffline(alice, bob.jid, "too old", TimeUnit.SECONDS.toMillis(11));

        // The sender comes back online before the outbox runs, so the fresh message can go out.
        clients.online(alice);
        OutboxManager outbox = new DefaultOutboxManager();
        // ExpiringItemProcessor wraps the chat-message processor. It hands expired items to
        // ExpiredMessageHandler, which the assertions show marks them FAILED, and sends the others
        // through alice.sender.
        outbox.addComponents(new SendingOutboxComponent(alice.messages, alice.preferences, new ExpiringItemProcessor<>(
                new ChatMessageOutboxItemProcessor(alice.sender, alice.messages), new ExpiredMessageHandler(alice.messages))));
        outbox.process();

        ChatMessage received = null;
        // Delivery is asynchronous, so the receiver's store is polled every 100 ms for up to 100
        // rounds, about ten seconds in all.
        for (int i = 0; i < 100 && received == null; i++) {
            Thread.sleep(100);
            received = bob.messages.findByKeys(alice.jid, fresh.getMessageId());
        }
        assertNotNull(received);
        assertEquals("written offline", received.getMessage());
        assertEquals(ChatMessage.State.FAILED, alice.messages.findLocal(expired.getId()).getState());
        // The expired message never reached the receiver.
        assertNull(bob.messages.findByKeys(alice.jid, expired.getMessageId()));
        // Both items were handled, so nothing is left pending.
        assertEquals(false, outbox.hasPending());
    }
}
