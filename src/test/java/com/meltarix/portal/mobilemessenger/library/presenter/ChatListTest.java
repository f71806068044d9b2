/*
 * Robolectric tests of the chat list screen, run against the StartedAppRule's server and Device
 * partners that send messages to the app's jid. Each test builds StandaloneMainActivity and
 * reaches the ChatRepository through the ChatListFragment's presenter. swipeAway removes rows with
 * synthesized touch events, and server-side effects are awaited with until or bounded polling
 * loops. The tests cover listing a chat and deleting it together with its server history, undoing
 * a swipe versus leaving the screen after one, the greeting shown after the first contacts sync,
 * and the feedback prompt once an invited contact answers.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ChatListTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /**
     * The chat list screen's repository lists a received chat with its title, last messages
     * and unread count; swiped away, once the undo time has passed, it is gone from the list and
     * the store and its history is purged on the server; the partner's next message brings a new
     * chat with only that message.
     */
    @Test
    public void listsAChatWithTitleLastMessagesAndUnreadCountAndDeletesItWithItsServerHistory() throws Exception {
        // The returned connection is kept to reach the HistoryManager later.
        ServiceConnection service = app.connect();
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.chat_list_view);
        // The presenter is taken from the fragment placed in the main container, so the test reads
        // the same repository the screen uses.
        ChatListPresenter presenter = ((ChatListFragment) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.fragmentContainer)).chatListPresenter;
        ChatRepository chats = presenter.chatRepository;
        Device carol = new Device(app.standIn, "+4915100000501");
        app.standIn.online(carol);
        // The partner sends only once it holds the app's public key.
        carol.awaitPublicKey(app.jid);
        for (String text : new String[] {"first", "second"}) {
            ChatMessage message = carol.sender.createMessage(app.jid, text, ChatMessage.ChatType.USER);
            assertTrue(carol.sender.sendPrivateMessage(message).await(20, TimeUnit.SECONDS));
            Thread.sleep(1100); // the next message a moment later, so the two don't share a timestamp
        }

        List<ChatListItem> items = chats.getChats(1).toBlocking().value();
        // Polls up to 200 times at 100 ms, about 20 seconds, until the chat exists and both
        // messages count as unread.
        for (int i = 0; i < 200 && (items.isEmpty() || items.get(0).unreadCount < 2); i++) {
            Thread.sleep(100);
            items = chats.getChats(1).toBlocking().value();
        }
        assertEquals(1, items.size());
        ChatListItem chat = items.get(0);
        assertEquals(carol.jid, chat.chat.getName());
        assertEquals(app.context.getString(R.string.msg_chat_unknown), chat.title.title); // no contact, no profile
        assertEquals(2, chat.unreadCount);
        // lastMessages is ordered newest first: index 0 is "second", index 1 is "first".
        assertEquals("second", chat.lastMessages.get(0).getMessage());
        assertEquals("first", chat.lastMessages.get(1).getMessage());
        HistoryService history = service.getService(HistoryManager.class).toBlocking().value().service;
        String archiveId = chat.lastMessages.get(0).getArchiveId();
        // The server holds history for this archive id before the swipe; the same query must
        // return nothing once the chat is deleted.
        assertEquals(1, history.loadChatHistory(archiveId, carol.jid, false).messages.size());

        // swipeAway reads the first child, so the row must be laid out first.
        until(() -> list.getChildCount() == 1);
        swipeAway(list);
        // Both the row and the stored chat must disappear, which happens only after the undo time.
        until(() -> list.getChildCount() == 0 && chats.getChats(1).toBlocking().value().isEmpty());
        // The server purge completes separately from the local deletion, so it gets its own
        // bounded wait of about 20 seconds.
        for (int i = 0; i < 200 && history.loadChatHistory(archiveId, carol.jid, false).messages.size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, history.loadChatHistory(archiveId, carol.jid, false).messages.size());
        // The old id is kept to prove that the next message creates a different chat.
        long deletedId = chat.chat.getId();
        // The deleted chat's stored messages must be removed as well.
        until(() -> app.component.getGatewayDataStore().getByThread(deletedId).isEmpty());

        // carol writes again: her chat is back in the list, a new one with only the new message
        assertTrue(carol.sender.sendPrivateMessage(carol.sender.createMessage(app.jid, "again", ChatMessage.ChatType.USER))
                .await(20, TimeUnit.SECONDS));
        until(() -> list.getChildCount() == 1 && chats.getChats(1).toBlocking().value().size() == 1);
        ChatListItem again = chats.getChats(1).toBlocking().value().get(0);
        assertTrue(again.chat.getId() != deletedId);
        assertEquals(1, again.lastMessages.size());
        assertEquals("again", again.lastMessages.get(0).getMessage());
    }

    /** A swiped chat whose removal is undone stays; one swiped just before the screen is left is deleted. */
    @Test
    public void anUndoneSwipeKeepsTheChatAndLeavingTheScreenDeletesASwipedOne() throws Exception {
        app.connect();
        ActivityController<StandaloneMainActivity> screen = Robolectric.buildActivity(StandaloneMainActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.chat_list_view);
        // The adapter's items and pendingRemovals are inspected directly to tell a pending removal
        // from a committed one.
        ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
        ChatRepository chats = ((ChatListFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(AppResources.Id.fragmentContainer)).chatListPresenter.chatRepository;
        Device carol = new Device(app.standIn, "+4915100000501");
        app.standIn.online(carol);
        carol.awaitPublicKey(app.jid);
        assertTrue(carol.sender.sendPrivateMessage(carol.sender.createMessage(app.jid, "hi", ChatMessage.ChatType.USER))
                .await(20, TimeUnit.SECONDS));
        until(() -> list.getChildCount() == 1);

        swipeAway(list);
        // After a swipe the row switches to the removed view holding the undo button.
        View removed = list.getChildAt(0).findViewById(R.id.chat_list_removed);
        until(removed::isShown);
        removed.findViewById(R.id.riv_undo_button).performClick();
        // Had the undo not cancelled the removal, the delayed deletion would run within these 4
        // seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the undo time
        assertTrue(list.getChildAt(0).findViewById(R.id.chat_list_content).isShown());
        assertEquals(1, adapter.items.size());
        assertEquals(1, chats.getChats(1).toBlocking().value().size());

        swipeAway(list);
        // The swipe must be registered as pending before the pause, or nothing would be left to
        // commit.
        until(() -> !adapter.pendingRemovals.isEmpty());
        // Pausing commits the pending removal: the adapter is emptied at once, while the
        // repository deletion finishes later, hence the until.
        screen.pause();
        assertTrue(adapter.items.isEmpty());
        until(() -> chats.getChats(1).toBlocking().value().isEmpty());
    }

    /** Swipes the first row toward the start, as a finger does, and lets the swipe's animation end. */
    private static void swipeAway(RecyclerView list) throws InterruptedException {
        // The gesture starts 10 px inside the right edge, at the first row's vertical middle.
        float x = list.getWidth() - 10;
        float y = list.getChildAt(0).getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 10 ms apart, each a tenth of x further left; with a width of 1000, x is
            // 990 and the moves go 891, 792, … down to 0.
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, x - step * x / 10, y, 0));
        }
        // Lifting at 110 ms at x 0 ends the gesture at the left edge.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // 500 ms of main-looper time lets the swipe animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The first start's chat list waits for the contacts, once access to them is allowed; when their
     * sync ends without chats, it greets and offers the new-chat button.
     */
    @Test
    public void afterTheFirstContactsSyncAnEmptyListGreetsAndOffersTheNewChatButton() throws Exception {
        // Registers the fake address book from AddressBookSyncTest as the contacts provider.
        Robolectric.setupContentProvider(AddressBookSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // On first start the activity asks for READ_CONTACTS and nothing else.
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
        // The test grants the permission and hands the result to the activity itself.
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        View greeting = activity.findViewById(R.id.greeting_view);
        View newChat = activity.findViewById(R.id.new_chat);
        until(() -> greeting.isShown() && newChat.isShown());
        // The contacts-loading view is hidden once the sync has ended.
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
        // The invitation goes out by SMS to the number that joins next.
        assertTrue(invitationScreen.invitationService.sendTextMessage("+4915100000299", "join me").await(20, TimeUnit.SECONDS));

        // dave joins; the contacts sync finds him behind the invited number
        Device dave = new Device(app.standIn, "+4915100000299");
        app.standIn.online(dave);
        Robolectric.setupContentProvider(AddressBookSyncTest.AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) app.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The address book entry is written with spaces; the sync is expected to match it with the
        // invited number.
        AddressBookSyncTest.AddressBook.PHONES.add("+49 151 00000299");
        try {
            assertTrue(app.component.getContactsSyncManager().sync(true, false).await(20, TimeUnit.SECONDS));
        } finally {
            // PHONES is static, so it is emptied even on failure, keeping it out of other tests.
            AddressBookSyncTest.AddressBook.PHONES.clear();
        }
        dave.awaitPublicKey(app.jid);
        ChatMessage answer = dave.sender.createMessage(app.jid, "joined", ChatMessage.ChatType.USER);
        assertTrue(dave.sender.sendPrivateMessage(answer).await(20, TimeUnit.SECONDS));
        // The chat id comes from the gateway mapper, so the chat screen below opens the same
        // thread that holds the invitation and the answer.
        long chatId = app.component.getGatewayMapper().getOrCreateChat(dave.jid, "USER").getId();
        until(() -> app.component.getGatewayDataStore().getByThread(chatId).size() == 2); // the invitation and the answer
        // Opening the chat and taking it through pause, stop and destroy marks the answer as read.
        Robolectric.buildActivity(ChatActivity.class, ChatActivity.viewChatIntent(app.context, chatId)).setup().pause().stop().destroy();

        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        // The dialog is found by its "feedback_dialog" tag and must be a FeedbackDialog.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("feedback_dialog") instanceof FeedbackDialog);
    }
}
