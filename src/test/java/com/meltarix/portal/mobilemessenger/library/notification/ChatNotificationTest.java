package com.meltarix.portal.mobilemessenger.library.notification;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsScreenTest;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatScreenTest;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;
import com.meltarix.portal.mobilemessenger.pushservice.AppFCMMessagingService;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * New message notifications: a message that the stand-in server archives for the app's user, and the
 * push that names it, delivered to the app's messaging service as Firebase would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatNotificationTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void aNewMessageShowsItsSenderAndTextAndTheNotificationsActionsDismissAndMuteTheChatUntilItIsUnmuted() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        app.standIn.online(alice);
        alice.awaitPublicKey(app.jid);
        SimplifiedChatsFragment screen = new SimplifiedChatsFragment();
        app.component.inject(screen);
        // a contact whose profile the app holds: the notification names her by her number
        Profile profile = new Profile();
        profile.setJid(alice.jid);
        profile.setPhone("+4915110000001");
        screen.profileStore.saveProfile(profile);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);

        String hello = push(app, alice, "hello app");
        Notification first = showing(notifications, "hello app");
        // fetched from the server's archive into the app's store
        assertEquals("hello app", app.component.getGatewayDataStore().findByRemoteId(hello).getMessage());
        assertEquals("+4915110000001", lastMessage(first).getPerson().getName().toString());

        // swiping it away drops its history: the next one shows only the new message
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        push(app, alice, "second");
        Notification second = showing(notifications, "second");
        assertEquals(1, NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(second).getMessages().size());

        // "mute": gone, and the chat's next message posts none
        action(second, app.context.getString(AppResources.StringRes.msg_notifications_mute_temporary)).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // for 15 minutes
        assertTrue(screen.chatRepository.findChat(alice.jid).isMuted(System.currentTimeMillis() + 899_000));
        String third = push(app, alice, "muted");
        await(() -> app.component.getGatewayDataStore().findByRemoteId(third));
        Thread.sleep(500); // a notification would follow the fetched message at once
        assertEquals(0, shadowOf(notifications).size());

        // her profile screen shows the mute, which stays the 15 minutes; its switch unmutes: her
        // next message notifies again (the screen asks for the service once logged in)
        app.connected();
        Activity profileScreen = ContactsScreenTest.openProfile(app, alice.jid);
        CompoundButton muteSwitch = profileScreen.findViewById(R.id.mute_chat_toggle);
        until(muteSwitch::isShown); // once the profile is loaded
        until(muteSwitch::isChecked);
        assertFalse(screen.chatRepository.findChat(alice.jid).isMuted(System.currentTimeMillis() + 901_000));
        muteSwitch.performClick();
        await(() -> screen.chatRepository.findChat(alice.jid).getMuteUntilTime() == 0 ? true : null);
        push(app, alice, "unmuted");
        showing(notifications, "unmuted");
    }

    /** Each chat's notification is swiped away on its own: the other chat's stays. */
    @Test
    public void swipingAwayOneChatsNotificationLeavesTheOtherChats() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        Device bob = new Device(app.standIn, "+4915110000002");
        for (Device partner : List.of(alice, bob)) {
            app.standIn.online(partner);
            partner.awaitPublicKey(app.jid);
        }
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        push(app, alice, "from alice");
        Notification fromAlice = showing(notifications, "from alice");
        // the app, connected by alice's push, gets bob's first message live with his keyblock: the push
        // comes once it holds the text (fetched while the keyblock is still on its way, it would show
        // the placeholder "*****")
        String fromBob = send(app, bob, "from bob");
        await(() -> {
            ChatMessage stored = app.component.getGatewayDataStore().findByRemoteId(fromBob);
            return stored != null && "from bob".equals(stored.getMessage()) ? stored : null;
        });
        pushFor(bob, fromBob);
        await(() -> shadowOf(notifications).size() == 2 ? true : null);

        fromAlice.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        showing(notifications, "from bob");
    }

    /** A message for the chat on screen posts no notification. */
    @Test
    public void aMessageForTheChatOnScreenPostsNone() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000001");
        ChatScreenTest.openChat(app, alice);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();

        String seen = push(app, alice, "while it is open");
        await(() -> app.component.getGatewayDataStore().findByRemoteId(seen));
        Thread.sleep(500); // a notification would follow the fetched message at once
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Alice sends the text; the app gets the push that the server sends for it. Gives its archive id. */
    public static String push(StartedAppRule app, Device alice, String text) throws Exception {
        String archiveId = send(app, alice, text);
        pushFor(alice, archiveId);
        return archiveId;
    }

    /** Alice sends the text. Gives its archive id. */
    private static String send(StartedAppRule app, Device alice, String text) throws Exception {
        ChatMessage message = alice.sender.createMessage(app.jid, text, ChatMessage.ChatType.USER);
        assertNull(alice.sender.sendPrivateMessage(message).timeout(20, TimeUnit.SECONDS).get());
        return await(() -> alice.messages.findLocal(message.getId()).getArchiveId());
    }

    /** The push that the server sends for alice's message. */
    private static void pushFor(Device alice, String archiveId) {
        Robolectric.buildService(AppFCMMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", Map.of("messageId", archiveId, "fromJID", alice.jid)));
    }

    /** The single notification, once it shows the text: a push first shows "New message" until its message is fetched. */
    public static Notification showing(NotificationManager notifications, String text) throws Exception {
        try {
            return await(() -> {
                Notification notification = single(notifications);
                return notification != null && text.equals(lastMessage(notification).getText().toString()) ? notification : null;
            });
        } catch (AssertionError e) {
            List<CharSequence> shown = new ArrayList<>();
            shadowOf(notifications).getAllNotifications().forEach(notification -> shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            throw new AssertionError("no single notification showing " + text + ", but " + shown);
        }
    }

    public static Notification single(NotificationManager notifications) {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.size() == 1 ? all.get(0) : null;
    }

    public static NotificationCompat.MessagingStyle.Message lastMessage(Notification notification) {
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        return messages.get(messages.size() - 1);
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.equals(action.title.toString())) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        T value = condition.call();
        assertNotNull("condition not met", value);
        return value;
    }
}
