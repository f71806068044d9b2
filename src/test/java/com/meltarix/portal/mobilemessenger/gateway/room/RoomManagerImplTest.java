package com.meltarix.portal.mobilemessenger.gateway.room;

import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.avatar.AvatarFileStore;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageSender;
import com.meltarix.portal.mobilemessenger.host.AppDirectories;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.ProfileBackend;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomManagerImplTest {
    /** Plain texts: the app's formatter belongs to the screens. */
    private static final RoomMessageFormatter FORMATTER = new RoomMessageFormatter() {
        @Override
        public String formatRoomName(String roomName) {
            return "renamed " + roomName;
        }

        @Override
        public String formatTitle(List<String> participants) {
            return String.join(", ", participants);
        }

        @Override
        public String formatAffiliationChanges(Map<String, RoomStatusMessage.AffiliationChange> changes) {
            return changes.toString();
        }
    };

    @Rule
    public final StandInClients clients = new StandInClients();

    /** Logs in and joins the room plugin as the program does. */
    private RoomManagerImpl online(Device device) throws Exception {
        clients.online(device);
        ProfileManager profiles = new ProfileManager(new ProfileBackend(device.manager), device.users, device.chats,
                new AvatarFileStore(new AppDirectories(RuntimeEnvironment.getApplication())), Executors.newSingleThreadExecutor());
        RoomManagerImpl rooms = new RoomManagerImpl(new MucRoomClient(device.manager), FORMATTER, device.chats, device.messages,
                device.users, device.keyblocks, profiles, device.jid);
        device.manager.addPlugin(rooms);
        return rooms;
    }

    /** A member's list, once the room's notices of the changes have reached it (10 s at most). */
    private static List<String> members(RoomManagerImpl rooms, String room, List<String> expected) throws Exception {
        List<String> members = rooms.getMembers(room);
        for (int i = 0; i < 100 && !members.equals(expected); i++) {
            Thread.sleep(100);
            members = rooms.getMembers(room);
        }
        return members;
    }

    /** The room's texts once they equal the expected ones (decryption may wait for the keyblock), or after ten seconds. */
    private static List<String> texts(Device device, String room, List<String> expected) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100 && !texts.equals(expected); i++) {
            Thread.sleep(100);
            texts.clear();
            Chat chat = device.chats.findChat(room);
            if (chat != null) {
                for (ChatMessage message : device.messages.getByThread(chat.getId())) {
                    if (message.getType() == ChatMessage.Type.TEXT) {
                        texts.add(message.getMessage());
                    }
                }
            }
        }
        return texts;
    }

    @Test
    public void ownerMakesRenamesAndChangesARoomWhoseTextReachesEveryMember() throws Exception {
        Device alice = new Device(clients, "+491510000201");
        Device bob = new Device(clients, "+491510000202");
        Device carol = new Device(clients, "+491510000203");
        Device dave = new Device(clients, "+491510000204");
        RoomManagerImpl aliceRooms = online(alice);
        online(bob);
        RoomManagerImpl carolRooms = online(carol);
        RoomManagerImpl daveRooms = online(dave);

        String room = aliceRooms.updateRoomName("team", "Team");
        aliceRooms.addMembers(room, List.of(bob.jid, carol.jid, dave.jid));
        // each change once the last one's notice has reached the members, as a user makes them: carol's
        // app stores the room's name just before it applies the notice's members (the list comes from
        // the server before that, and a notice taken in after a later one would undo it)
        await(() -> {
            Chat chat = carol.chats.findChat(room);
            return chat != null && "Team".equals(chat.getTitle()) ? chat : null;
        });
        assertEquals(List.of(alice.jid, bob.jid, carol.jid, dave.jid),
                members(carolRooms, room, List.of(alice.jid, bob.jid, carol.jid, dave.jid)));
        aliceRooms.renameRoom(room, "Team 2");
        aliceRooms.removeMembers(room, Collections.singletonList(dave.jid));
        assertEquals("Team 2", carolRooms.getRoomName(room));
        assertEquals(List.of(alice.jid, bob.jid, carol.jid), members(carolRooms, room, List.of(alice.jid, bob.jid, carol.jid)));

        alice.awaitPublicKey(bob.jid);
        alice.awaitPublicKey(carol.jid);
        XmppMessageSender sender = new XmppMessageSender(alice.manager, alice.messages, alice.preferences, alice.keyblocks, aliceRooms);
        ChatMessage message = sender.createMessage(room, "hello team", ChatMessage.ChatType.GROUP);
        assertNull(sender.sendGroupMessage(message).timeout(20, TimeUnit.SECONDS).get());
        // the room's stanza never reaches chat2's outgoing listeners, so the sender keeps none behind
        Field outgoing = org.jivesoftware.smack.chat2.ChatManager.class.getDeclaredField("outgoingListeners");
        outgoing.setAccessible(true);
        assertEquals(Set.of(), outgoing.get(org.jivesoftware.smack.chat2.ChatManager.getInstanceFor(alice.manager.getConnection())));
        assertEquals(List.of("hello team"), texts(bob, room, List.of("hello team")));
        assertEquals(List.of("hello team"), texts(carol, room, List.of("hello team")));
        assertEquals(List.of(), texts(dave, room, List.of()));
        // the member's chat took the new name from the room's notice
        assertEquals("Team 2", bob.chats.findChat(room).getTitle());

        try {
            daveRooms.getRoomName(room);
            fail("a removed member read the room");
        } catch (IOException e) {
            assertTrue(e.getCause().toString(), e.getCause().toString().contains("forbidden"));
        }
    }
}
