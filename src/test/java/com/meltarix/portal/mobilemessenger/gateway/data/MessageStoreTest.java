/*
 * Exercises the chat, message, user and contact managers against a real database that StoreFixture
 * opens with its key. The tests cover the schema and its version, chat listing and unread counts,
 * message states and paging, address-book users and key trust, drafts and pending info, the wipe
 * on clear, duplicate incoming messages, phone-number chats taken over by a JID, and the file rule
 * for phone-number chats. Each test builds its own fixture; signedIn also records ME as USER_ID
 * first. The message and contact helpers build inputs the way the XMPP side and the address book
 * deliver them.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.PublicKeyEntity;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.MailAccount;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    static final String ME = "me@messenger.example";
    static final String ALICE = "alice@messenger.example";
    static final String ROOM = "team@groups.messenger.example";

    /** A message as the XMPP side hands it to the store, stamped with a server time. */
    static ChatMessage message(String id, String from, String to, String text, ChatMessage.State state, long time) {
        // Local time and server time are set to the same value, so ordering by either one gives
        // the same result.
        ChatMessage message = new ChatMessage(id, from, to, text, state, ChatMessage.Type.TEXT, ChatMessage.ChatType.USER);
        message.setTime(time);
        message.setServerTime(time);
        return message;
    }

    static StoreFixture signedIn() {
        StoreFixture store = new StoreFixture();
        // The own account is written under USER_ID in the preferences behind the fixture's
        // UserPreferences, and commit makes it visible at once.
        store.preferences.preferences.edit().putString("USER_ID", ME).commit();
        return store;
    }

    private static List<String> names(SqlCipherDatabase database, String type) {
        List<String> names = new ArrayList<>();
        // sqlite_master lists every schema object, filtered here by its type column;
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{type})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void databaseOpensFreshWithItsKeyHoldingAllTablesAndViews() {
        StoreFixture store = new StoreFixture();

        List<String> tables = names(store.database, "table");
        for (String table : AlohaDatabaseHelper.TABLE_NAMES) {
            // The table name doubles as the failure message, so a missing table is named.
            assertTrue(table, tables.contains(table));
        }
        // These two tables are checked on their own, in addition to the TABLE_NAMES loop.
        assertTrue(tables.containsAll(Arrays.asList("MESSAGE_DRAFT", "REAL_EMOTION")));
        assertTrue(names(store.database, "view").containsAll(
                Arrays.asList("USER_LIST", "CHAT_MESSAGES_WITH_SENDER", "CONTACTS_LIST", "TRUSTED_USERS")));
        assertEquals(77, versionOf(store.database));
    }

    private static int versionOf(SqlCipherDatabase database) {
        try (Cursor cursor = database.rawQuery("PRAGMA user_version", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void chatsAreCreatedListedWithLastMessageAndUnreadCountRenamedAndDeleted() {
        StoreFixture store = signedIn();
        Chat single = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true);
        Chat group = store.chats.getOrCreateChat(ROOM, Chat.TYPE_GROUP, true);
        store.messages.saveMessageTo(ALICE, message("a1", ALICE, ME, "hi", ChatMessage.State.DELIVERED, 1000));
        store.messages.saveMessageTo(ALICE, message("a2", ALICE, ME, "there?", ChatMessage.State.DELIVERED, 2000));

        List<Chat> page = store.chats.getChatPage(1, 10);
        // The chat holding messages is listed before the group chat, which has none.
        assertEquals(Arrays.asList(single.getId(), group.getId()), Arrays.asList(page.get(0).getId(), page.get(1).getId()));
        assertEquals("there?", store.messages.findNewestInChat(single.getId()).getMessage());
        // Both incoming DELIVERED messages from ALICE to ME count as unread, giving 2.
        assertEquals(2, store.chats.countUnreadMessages(ALICE, ME));

        group.setTitle("Team");
        // Only saveChat persists the new title; findChat then reads it back by the room JID.
        store.chats.saveChat(group);
        assertEquals("Team", store.chats.findChat(ROOM).getTitle());

        // Removing ALICE's chats also drops their messages; the group chat remains, so the page
        // shrinks to 1.
        store.chats.removeChatsOf(ALICE);
        assertNull(store.chats.findChat(ALICE));
        assertTrue(store.messages.getByThread(single.getId()).isEmpty());
        assertEquals(1, store.chats.getChatPage(1, 10).size());
    }

    @Test
    public void messagesAreStoredChangeStatePageAndAreDeleted() {
        StoreFixture store = signedIn();
        Chat chat = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true);
        ChatMessage incoming = message("in1", ALICE, ME, "hello", ChatMessage.State.DELIVERED, 1000);
        ChatMessage outgoing = message("out1", ME, ALICE, "hi back", ChatMessage.State.SENDING, 2000);
        assertTrue(store.messages.saveMessageTo(ALICE, incoming));
        assertTrue(store.messages.saveMessageTo(ALICE, outgoing));

        // updateState takes the message object, while updateStateByKeys finds the row by sender ME
        // and message id "out1".
        store.messages.updateState(outgoing, ChatMessage.State.SENT);
        assertEquals(ChatMessage.State.SENT, store.messages.findLocal(outgoing.getId()).getState());
        store.messages.updateStateByKeys(ME, "out1", ChatMessage.State.DELIVERED);
        assertEquals(ChatMessage.State.DELIVERED, store.messages.findLocal(outgoing.getId()).getState());
        store.messages.updateStateByKeys(ME, "out1", ChatMessage.State.FAILED);
        // After the outgoing message is marked FAILED, ALICE's chat still counts as one unread
        // chat.
        assertEquals(1, store.chats.countUnreadChats(ALICE));

        // Page size 1: page 1 holds the newer "hi back" at 2000 and page 2 the older "hello" at
        // 1000, so pages run newest first.
        assertEquals("hi back", store.messages.getPage(chat.getId(), 1, 1).get(0).getMessage());
        assertEquals("hello", store.messages.getPage(chat.getId(), 2, 1).get(0).getMessage());

        store.messages.deleteMessageAndEmptyChat(store.messages.findLocal(incoming.getId()));
        assertNull(store.messages.findLocal(incoming.getId()));
        // Only the outgoing message remains in the chat.
        assertEquals(1, store.messages.getByThread(chat.getId()).size());
    }

    @Test
    public void usersFromTheAddressBookAndTheServerAreStoredAndTrusted() {
        StoreFixture store = signedIn();
        store.users.saveContacts(Collections.singletonList(contact("raw-7", "Bob", "+4917012345", null)), 1);
        // The user saved under the phone number is found by the JID afterwards, keeping the name
        // Bob.
        store.users.renameUser("+4917012345", "bob@messenger.example");
        assertEquals("Bob", store.users.findUser("bob@messenger.example").getName());

        byte[] keyId = new byte[16];
        keyId[0] = 7;
        // insert returns the row id, which becomes the user's current public key through the saved
        // details.
        long keyRow = store.session.publicKeyDao.insert(new PublicKeyEntity(null, keyId, new byte[32], 7L, "bob@messenger.example", null));
        UserDetails details = store.users.findUserDetails("bob@messenger.example");
        details.setCurrentPublicKeyId(keyRow);
        store.users.saveUserDetails(details);
        assertFalse(store.users.isFlagged("bob@messenger.example"));
        store.users.setUserData("bob@messenger.example", keyId);
        // isFlagged is false before setUserData with the same key id and true after it.
        assertTrue(store.users.isFlagged("bob@messenger.example"));

        // loadAll hands back a loader; calling loadInBackground directly runs its query on this
        // thread, and the result holds Bob alone.
        try (Cursor trusted = ((DatabaseCursorLoader) store.contacts.loadAll()).loadInBackground()) {
            assertTrue(trusted.moveToFirst());
            assertEquals("Bob", trusted.getString(trusted.getColumnIndex("NAME")));
            assertEquals(1, trusted.getCount());
        }
    }

    @Test
    public void draftsAndPendingMessageInfoAreKeptPerChat() {
        StoreFixture store = signedIn();
        long first = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true).getId();
        long second = store.chats.getOrCreateChat(ROOM, Chat.TYPE_GROUP, true).getId();
        store.chats.saveDraft(first, "half a sentence");
        store.chats.saveDraft(second, "other");
        // A second draft for the same chat replaces the first, and the other chat's draft is
        // untouched.
        store.chats.saveDraft(first, "half a sentence, finished");
        assertEquals("half a sentence, finished", store.chats.getDraft(first).getText());
        assertEquals("other", store.chats.getDraft(second).getText());

        store.messages.insertPending(new PendingMessageInfo(null, "out7", ChatMessage.State.SENDING));
        PendingMessageInfo pending = store.messages.getPending("out7");
        assertNotNull(pending);
        assertEquals(ChatMessage.State.SENDING, pending.getState());
        // An id that was never inserted returns null rather than throwing.
        assertNull(store.messages.getPending("out8"));
    }

    @Test
    public void preferencesOutliveARestartAndLogoutWipesTheUsersDataDraftsIncluded() {
        StoreFixture store = signedIn();
        Context context = store.context;
        // The same file name as the app, so the values below share storage with it.
        SharedPreferences stored = context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE);
        new UserPreferences(context, stored, new AppInfo(context)).setToken("token-1");
        new PushRegistrationStore(stored, new AppInfo(context)).setSentToServer(true);

        SharedPreferences reopened = context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE);
        // Fresh UserPreferences and PushRegistrationStore instances on a newly fetched handle must
        // return what the earlier instances stored.
        assertEquals("token-1", new UserPreferences(context, reopened, new AppInfo(context)).getToken());
        assertTrue(new PushRegistrationStore(reopened, new AppInfo(context)).isSentToServer());
        assertEquals("messenger.example", new AppInfo(context).getServerDomain());

        long chatId = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true).getId();
        store.messages.saveMessageTo(ALICE, message("a1", ALICE, ME, "hi", ChatMessage.State.DELIVERED, 1000));
        store.chats.saveDraft(chatId, "unsent words");
        // clear removes the signed-in user's draft, messages and chats together.
        store.contacts.clear();
        assertNull(store.chats.getDraft(chatId));
        assertTrue(store.messages.getByThread(chatId).isEmpty());
        assertTrue(store.chats.getChatList().isEmpty());
    }

    @Test
    public void aRepeatedIncomingMessageIsStoredOnceAndReadingTheChatClearsItsUnreadCount() {
        StoreFixture store = signedIn();
        long chatId = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true).getId();
        ChatMessage first = message("a1", ALICE, ME, "hi", ChatMessage.State.DELIVERED, 1000);
        ChatMessage again = message("a1", ALICE, ME, "hi", ChatMessage.State.DELIVERED, 1000);
        store.messages.saveMessageTo(ALICE, first);
        store.messages.saveMessageTo(ALICE, again);
        // After both saves the second object carries the same local id as the first, and the chat
        // holds a single row.
        assertEquals(first.getId(), again.getId());
        assertEquals(1, store.messages.getByThread(chatId).size());

        store.chats.markAllMessagesSeen(ALICE);
        assertEquals(0, store.chats.countUnreadMessages(ALICE, ME));
        store.messages.saveMessageTo(ALICE, message("a2", ALICE, ME, "still there?", ChatMessage.State.DELIVERED, 3000));
        // Marking the chat seen resets the count to 0; a later incoming message counts again,
        // giving 1.
        assertEquals(1, store.chats.countUnreadMessages(ALICE, ME));
    }

    @Test
    public void aChatStartedByPhoneNumberIsTakenOverByTheContactsJid() {
        StoreFixture store = signedIn();
        long phoneChat = store.chats.getOrCreateChat("+4917012345", Chat.TYPE_USER, true).getId();
        store.users.saveContacts(Collections.singletonList(contact("raw-7", "Bob", "+4917012345", null)), 1);
        store.users.renameUser("+4917012345", "bob@messenger.example");

        Chat chat = store.chats.getOrCreateChat("bob@messenger.example", Chat.TYPE_USER, true);
        // Asking for the JID's chat returns the phone-number chat, now named by the JID, and no
        // second chat is created.
        assertEquals(phoneChat, chat.getId());
        assertEquals("bob@messenger.example", store.chats.getChatById(phoneChat).getName());
        assertEquals(1, store.chats.getChatList().size());
    }

    @Test
    public void filesAreKeptOnlyInJidChatsAndARefusedFileMessageLeavesNoRow() {
        StoreFixture store = signedIn();
        long jidChat = store.chats.getOrCreateChat(ALICE, Chat.TYPE_USER, true).getId();
        long phoneChat = store.chats.getOrCreateChat("+4917012345", Chat.TYPE_USER, true).getId();
        ChatMessage picture = message("f1", ME, ALICE, null, ChatMessage.State.UPLOADING, 1000);
        picture.setType(ChatMessage.Type.FILE);
        // The cast picks the XFile constructor that takes a Long.
        picture.setFiles(Collections.singletonList(new XFile((Long) null)));
        assertTrue(store.messages.saveMessageTo(ALICE, picture));
        assertEquals(1, store.messages.getFiles(picture.getId()).size());

        ChatMessage refused = message("f2", ME, "+4917012345", null, ChatMessage.State.UPLOADING, 2000);
        refused.setType(ChatMessage.Type.FILE);
        refused.setFiles(Collections.singletonList(new XFile((Long) null)));
        try {
            store.messages.saveMessageTo("+4917012345", refused);
            // The AssertionError is not an IllegalStateException, so the test fails if the save
            // does not throw.
            throw new AssertionError("a phone-number chat took a file");
        } catch (IllegalStateException expected) {
            // The refused save leaves no message in the phone-number chat, and the JID chat keeps
            // its one file message.
            assertTrue(store.messages.getByThread(phoneChat).isEmpty());
        }
        assertEquals(1, store.messages.getByThread(jidChat).size());
    }

    /** An address-book entry as gateway.net's contacts provider reads it. */
    public static MailAccount contact(String rawContactId, String name, String phone, String picture) {
        // Each getter returns a fixed value: the one phone number, no emails, zero times contacted
        // and never starred; picture may be null.
        return new MailAccount() {
            public String getPhotoUri() { return picture; }
            public String getDisplayName() { return name; }
            public List<String> getPhoneNumbers() { return Collections.singletonList(phone); }
            public List<String> getEmails() { return Collections.emptyList(); }
            public String getContactId() { return rawContactId; }
            public int getTimesContacted() { return 0; }
            public boolean isStarred() { return false; }
        };
    }
}
