package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatScreenTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** A message received over the live connection shows in its chat's screen, whose message box sends the answer. */
    @Test
    public void theChatScreenShowsAReceivedMessageAndSendsTheAnswer() throws Exception {
        app.connect();
        Device alice = new Device(app.standIn, "+4915110000001");
        app.standIn.online(alice);
        alice.awaitPublicKey(app.jid);
        ChatMessage hello = alice.sender.createMessage(app.jid, "hello app", ChatMessage.ChatType.USER);
        assertTrue(alice.sender.sendPrivateMessage(hello).await(20, TimeUnit.SECONDS));
        SimplifiedChatsFragment chats = new SimplifiedChatsFragment();
        app.component.inject(chats);
        Chat chat = await(() -> chats.chatRepository.findChat(alice.jid));

        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chat.getId())).setup().get();
        View list = screen.findViewById(R.id.message_list_view);
        for (int i = 0; i < 100 && shown(list, "hello app") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("the message is not on screen", shown(list, "hello app"));

        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("hello alice");
        screen.findViewById(R.id.btnSend).performClick();
        boolean received = false;
        for (int i = 0; i < 200 && !received; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (ChatMessage message : alice.messages.getByThread(alice.chats.findChat(app.jid).getId())) {
                received |= "hello alice".equals(message.getMessage());
            }
        }
        assertTrue("the answer did not reach alice", received);
    }

    /** The text view showing the text on screen, with room to show it; null if none does. */
    private static TextView shown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown() && view.getHeight() > 0 ? (TextView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
