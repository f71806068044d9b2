/*
 * Runs group chats end to end under Robolectric. One test makes a named group with one member from
 * the new-group screens and then renames it from its settings; the other sends a group text while
 * the server is stopped. A partner device is brought online first so that it can be a member.
 * Where the app works off the main thread, the tests poll in loops that idle the main looper and
 * sleep. They check results both in the local chat store and through the server's RoomManager.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.k9ui.chips.RecipientsContainer;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class NewGroupTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /**
     * The new-group screens: a name, then the members; the group is made on the server and its chat
     * screen opens, whose menu leads to the group's settings, where it is renamed.
     */
    @Test
    public void aNamedGroupWithItsMembersIsMadeOpensItsChatAndIsRenamedInItsSettings() throws Exception {
        app.connect();
        Device alice = new Device(app.standIn, "+4915110000001");
        // Alice must be online before she can be picked as a member.
        app.standIn.online(alice);
        NewConversationActivity screen = Robolectric.buildActivity(NewConversationActivity.class,
                new Intent(app.context, NewConversationActivity.class).setAction("com.meltarix.portal.mobilemessenger.NEW_GROUP"))
                .setup().get();
        ((EditText) screen.findViewById(R.id.room_name)).setText("Team");
        screen.findViewById(R.id.room_create).performClick();
        // Idling lets the member screen that follows the name screen be set up before a recipient
        // chip is added to it.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecipientsContainer) screen.findViewById(R.id.recipients_view))
                .addRecipient(new RecipientChipView.Recipient("Alice", null, alice.jid, "+4915110000001"));
        screen.findViewById(R.id.btn_start_group).performClick();
        Intent opened = null;
        // Polls at most 200 times, idling and sleeping 50 ms each time, so about ten seconds, for
        // the group's chat activity to be started.
        for (int i = 0; i < 200 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("the group's chat did not open", opened);

        // The started chat is identified by the last path segment of the intent's data, parsed as
        // the chat id.
        long chatId = Long.parseLong(opened.getData().getLastPathSegment());
        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        Chat group = null;
        for (Chat chat : chats.chatRepository.getChatList()) {
            // Keeps the chat whose id matches, if any, from the repository's whole list.
            group = chat.getId() == chatId ? chat : group;
        }
        assertEquals("Team", group.getTitle());
        RoomManager rooms = app.connect().getService(RoomManager.class).toBlocking().value();
        // Membership is checked on the server through the group's name, not through the screen.
        assertTrue(rooms.getMembers(group.getName()).contains(alice.jid));

        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem is true only if the screen handled the item.
        assertTrue(shadowOf(chatScreen).clickMenuItem(R.id.action_group_settings));
        Intent settings = shadowOf(chatScreen).getNextStartedActivity();
        RoomSettingsActivity settingsScreen = Robolectric.buildActivity(RoomSettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the settings' edit menu opens the name screen, whose done item renames the group on the server
        assertTrue(shadowOf(settingsScreen).clickMenuItem(R.id.edit_title));
        shadowOf(Looper.getMainLooper()).idle();
        // The name screen is a fragment placed in the activity's content view, and the new name is
        // typed into its room_name field.
        Fragment name = settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((EditText) name.getView().findViewById(R.id.room_name)).setText("Team B");
        assertTrue(shadowOf(settingsScreen).clickMenuItem(R.id.done));
        String renamed = null;
        // Polls the server's name for the room, in the same bounded way, until it reads "Team B".
        for (int i = 0; i < 200 && !"Team B".equals(renamed); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            renamed = rooms.getRoomName(group.getName());
        }
        assertEquals("Team B", renamed);
    }

    /** A text sent in a group's chat while the server is out of reach is kept for the outbox to resend. */
    @Test
    public void aGroupTextSentOfflineIsKeptForResending() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        app.standIn.online(alice);
        RoomManager rooms = app.connected().getService(RoomManager.class).toBlocking().value();
        // The room is made on the server directly; the value returned names it in the later calls.
        String room = rooms.updateRoomName("offline", "Team");
        rooms.addMembers(room, List.of(alice.jid));
        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        // Waits until the app's own chat list holds the group's chat.
        Chat group = await(() -> chats.chatRepository.findChat(room));
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, group.getId())).setup().get();
        until(() -> screen.findViewById(R.id.btnSend).isShown()); // once its membership is known

        // The server is stopped only after the chat is open, so the send itself meets no server.
        app.server.stop();
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("while offline");
        screen.findViewById(R.id.btnSend).performClick();
        ChatMessage written = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            List<ChatMessage> stored = app.component.getGatewayDataStore().getByThread(group.getId());
            // Yields null, and so keeps waiting, while nothing is stored yet or the newest message
            // is still IN_PROGRESS.
            return stored.isEmpty() || stored.get(stored.size() - 1).getState() == ChatMessage.State.IN_PROGRESS ? null : stored.get(stored.size() - 1);
        });
        assertEquals("while offline", written.getMessage());
        // RETRY is the state that keeps the message for the outbox to resend.
        assertEquals(ChatMessage.State.RETRY, written.getState());
    }
}
