package com.meltarix.portal.mobilemessenger.gateway.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.history.mam.XmppHistoryBackend;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;

import org.junit.After;
import org.junit.Before;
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
    private StandInClients clients;

    @Before
    public void startServer() throws Exception {
        clients = new StandInClients(RuntimeEnvironment.getApplication().getString(R.string.server_domain));
    }

    @After
    public void stopServer() {
        clients.stop();
    }

    private void online(Device device) throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertNull(clients.login(device.manager, resources.getString(R.string.server_domain),
                resources.getInteger(R.integer.server_port), device.jid, device.token));
    }

    /** Joins the history plugin as the program does and runs one sync to its end. */
    private static HistoryManager history(Device device) {
        HistoryDeleteProcessor deletions = new HistoryDeleteProcessor(device.chats, device.messages);
        HistoryManager history = new HistoryManager(new XmppHistoryBackend(device.manager, device.preferences, device.chats, deletions),
                new ChatProviderImpl(device.chats, device.messages, null), device.chats, device.messages);
        device.manager.addPlugin(history);
        return history;
    }

    private static void sync(HistoryManager history) throws InterruptedException {
        Semaphore done = new Semaphore(0);
        HistoryListener listener = done::release;
        history.listeners.add(listener);
        history.sync();
        assertTrue("sync did not end", done.tryAcquire(30, TimeUnit.SECONDS));
        history.listeners.remove(listener);
    }

    @Test
    public void offlineUserSyncsMissedMessagesPageByPageInOrderOnce() throws Exception {
        clients.server.mamPageSize = 2;
        Device alice = new Device(clients, "+491510000101");
        Device bob = new Device(clients, "+491510000102");
        online(alice);
        online(bob);
        bob.manager.connect();
        for (int i = 1; i <= 5; i++) {
            ChatMessage message = alice.sender.createMessage(bob.jid, "missed " + i, ChatMessage.ChatType.USER);
            assertNull(alice.sender.sendPrivateMessage(message).timeout(20, TimeUnit.SECONDS).get());
        }

        online(bob);
        HistoryManager history = history(bob);
        sync(history);
        sync(history);

        Chat chat = bob.chats.findChat(alice.jid);
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : bob.messages.getByThread(chat.getId())) {
            texts.add(message.getMessage());
        }
        assertEquals(List.of("missed 1", "missed 2", "missed 3", "missed 4", "missed 5"), texts);
    }
}
