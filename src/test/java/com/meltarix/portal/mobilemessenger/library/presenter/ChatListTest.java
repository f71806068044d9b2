package com.meltarix.portal.mobilemessenger.library.presenter;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryService;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSyncTest;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ContactsInvitationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.FeedbackDialog;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatListTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /**
     * Job 5: the chat list screen's repository lists a received chat with its title, last messages
     * and unread count; the screen's delete hides it and purges its history on the server.
     */
    @Test
    public void listsAChatWithTitleLastMessagesAndUnreadCountAndDeletesItWithItsServerHistory() throws Exception {
        ServiceConnection service = app.connect();
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        ChatListPresenter presenter = ((ChatListFragment) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.fragmentContainer)).chatListPresenter;
        ChatRepository chats = presenter.chatRepository;
        Device carol = new Device(app.standIn, "+4915100000501");
        app.standIn.online(carol);
        carol.awaitPublicKey(app.jid);
        for (String text : new String[] {"first", "second"}) {
            ChatMessage message = carol.sender.createMessage(app.jid, text, ChatMessage.ChatType.USER);
            assertTrue(carol.sender.sendPrivateMessage(message).await(20, TimeUnit.SECONDS));
            Thread.sleep(1100); // the next message a moment later, so the two don't share a timestamp
        }

        List<ChatListItem> items = chats.getChats(1).toBlocking().value();
        for (int i = 0; i < 200 && (items.isEmpty() || items.get(0).unreadCount < 2); i++) {
            Thread.sleep(100);
            items = chats.getChats(1).toBlocking().value();
        }
        assertEquals(1, items.size());
        ChatListItem chat = items.get(0);
        assertEquals(carol.jid, chat.chat.getName());
        assertEquals(app.context.getString(R.string.msg_chat_unknown), chat.title.title); // no contact, no profile
        assertEquals(2, chat.unreadCount);
        assertEquals("second", chat.lastMessages.get(0).getMessage());
        assertEquals("first", chat.lastMessages.get(1).getMessage());
        HistoryService history = service.getService(HistoryManager.class).toBlocking().value().service;
        String archiveId = chat.lastMessages.get(0).getArchiveId();
        assertEquals(1, history.loadChatHistory(archiveId, carol.jid, false).messages.size());

        presenter.deleteChat(chat);
        for (int i = 0; i < 200 && history.loadChatHistory(archiveId, carol.jid, false).messages.size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, history.loadChatHistory(archiveId, carol.jid, false).messages.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chats.getChats(1).toBlocking().value().size());
    }

    /**
     * The first start's chat list waits for the contacts, once access to them is allowed; when their
     * sync ends without chats, it greets and offers the new-chat button.
     */
    @Test
    public void afterTheFirstContactsSyncAnEmptyListGreetsAndOffersTheNewChatButton() throws Exception {
        Robolectric.setupContentProvider(AddressBookSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        View greeting = activity.findViewById(R.id.greeting_view);
        View newChat = activity.findViewById(R.id.new_chat);
        until(() -> greeting.isShown() && newChat.isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_contacts_view).getVisibility());
    }

    /**
     * The rating prompt: once a contact invited by SMS has joined and answered, and the answer is
     * read, the chat list asks for feedback.
     */
    @Test
    public void anInvitedContactWhoJoinsAndAnswersBringsTheFeedbackDialogOnceTheAnswerIsRead() throws Exception {
        app.connected();
        ContactsInvitationFragment invitationScreen = new ContactsInvitationFragment();
        app.component.inject(invitationScreen);
        assertTrue(invitationScreen.invitationService.sendTextMessage("+4915100000299", "join me").await(20, TimeUnit.SECONDS));

        // dave joins; the contacts sync finds him behind the invited number
        Device dave = new Device(app.standIn, "+4915100000299");
        app.standIn.online(dave);
        Robolectric.setupContentProvider(AddressBookSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddressBookSyncTest.AddressBook.PHONES.add("+49 151 00000299");
        try {
            assertTrue(app.component.getContactsSyncManager().sync(true, false).await(20, TimeUnit.SECONDS));
        } finally {
            AddressBookSyncTest.AddressBook.PHONES.clear();
        }
        dave.awaitPublicKey(app.jid);
        ChatMessage answer = dave.sender.createMessage(app.jid, "joined", ChatMessage.ChatType.USER);
        assertTrue(dave.sender.sendPrivateMessage(answer).await(20, TimeUnit.SECONDS));
        long chatId = app.component.getGatewayMapper().getOrCreateChat(dave.jid, "USER").getId();
        until(() -> app.component.getGatewayDataStore().getByThread(chatId).size() == 2); // the invitation and the answer
        Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chatId)).setup().pause().stop().destroy();

        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("feedback_dialog") instanceof FeedbackDialog);
    }
}
