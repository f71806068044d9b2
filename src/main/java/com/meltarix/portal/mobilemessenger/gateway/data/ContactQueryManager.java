/*
 * Builds cursor loaders over USER_LIST and TRUSTED_USERS for contact lookups and searches, and
 * passes chat, message, profile and user changes on to the chat, message and user stores. Each
 * USER_LIST loader starts from buildBaseQuery or buildUnlinkedQuery; combined searches join two
 * selections by wrapping each in parentheses and appending their argument arrays in the same
 * order, since placeholders bind by position. clear() wipes every listed table in one transaction
 * and then empties the greenDAO identity scopes.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.dao.HistoryLogEntryEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public final class ContactQueryManager implements ChatRepository {

    private final Context context;
    private final MobileMessengerDaoSession daoSession;
    private final ChatGateway chatStore;
    private final ChatMessageStore messageStore;
    private final UserDataStore userStore;
    private final SqlCipherDatabase database;
    final HistoryLogEntryEntityDao historyLogDao;

    public ContactQueryManager(
            Context context,
            MobileMessengerDaoSession daoSession,
            ChatGateway chatStore,
            ChatMessageStore messageStore,
            UserDataStore userStore) {
        this.context = context;
        this.daoSession = daoSession;
        this.chatStore = chatStore;
        this.messageStore = messageStore;
        this.userStore = userStore;
        this.database = (SqlCipherDatabase) daoSession.getDatabase();
        this.historyLogDao = daoSession.historyLogEntryDao;
    }

    @Override
    public Object loadAll() {
        return new DatabaseCursorLoader(context, database,
                "TRUSTED_USERS", DataNotification.getTrustedUsersUri());
    }

    @Override
    public Object loadUser(String number) {
        return database.query("USER_LIST", null,
                "JID = ? OR PHONE_NUMBER = ?", new String[] {number, number}, null);
    }

    @Override
    public Object loadChatsForMembers(List members, String currentChatId, String currentPhoneNumber) {
        return buildIncludeQuery(members, currentChatId, currentPhoneNumber);
    }

    @Override
    public Object findChatsByMembers(List members, String currentChatId, String currentPhoneNumber) {
        return buildExcludeQuery(members, currentChatId, currentPhoneNumber);
    }

    @Override
    public Object findChatsByPair(String number, String currentPhoneNumber) {
        androidx.loader.content.CursorLoader loader = buildUnlinkedQuery(currentPhoneNumber);
        loader.setSelection(String.format("(%s) AND (NAME LIKE ? OR PHONE_NUMBER LIKE ?)", loader.getSelection()));
        loader.setSelectionArgs(concatArgs(loader.getSelectionArgs(), buildSearchArgs(number)));
        return loader;
    }

    @Override
    public Object findChatsByUser(String currentPhoneNumber) {
        return buildUnlinkedQuery(currentPhoneNumber);
    }

    @Override
    public Object loadChatsForMembersWithTitle(
            List members, String title,
            String currentChatId, String currentPhoneNumber) {
        androidx.loader.content.CursorLoader nameQuery = buildSearchQuery(title, currentChatId, currentPhoneNumber);
        androidx.loader.content.CursorLoader includeQuery = buildIncludeQuery(members, currentChatId, currentPhoneNumber);
        nameQuery.setSelection(String.format("(%s) AND (%s)", nameQuery.getSelection(), includeQuery.getSelection()));
        nameQuery.setSelectionArgs(concatArgs(nameQuery.getSelectionArgs(), includeQuery.getSelectionArgs()));
        return nameQuery;
    }

    @Override
    public Object findChatsByMembersAndTitle(
            List members, String title,
            String currentChatId, String currentPhoneNumber) {
        androidx.loader.content.CursorLoader nameQuery = buildSearchQuery(title, currentChatId, currentPhoneNumber);
        androidx.loader.content.CursorLoader excludeQuery = buildExcludeQuery(members, currentChatId, currentPhoneNumber);
        nameQuery.setSelection(String.format("(%s) AND (%s)", nameQuery.getSelection(), excludeQuery.getSelection()));
        nameQuery.setSelectionArgs(concatArgs(nameQuery.getSelectionArgs(), excludeQuery.getSelectionArgs()));
        return nameQuery;
    }

    @Override
    public void deleteChat(String name) {
        chatStore.removeChatsOf(name);
    }

    @Override
    public void changePhoneNumber(String phoneNumber, String newPhoneNumber) {
        userStore.changePhoneNumber(phoneNumber, newPhoneNumber);
    }

    @Override
    public void updateProfile(String number, String token) {
        userStore.changeJid(number, token);
    }

    @Override
    public void updateMessageState(ChatMessage message, ChatMessage.State state) {
        messageStore.updateState(message, state);
    }

    @Override
    public Chat getOrCreateChat(String number, String type) {
        return chatStore.getOrCreateChat(number, type, false);
    }

    @Override
    public void saveChat(Chat chat) {
        chatStore.saveChat(chat);
    }

    @Override
    public ChatMessage findMessage(long id) {
        return messageStore.findLocal(id);
    }

    @Override
    public Profile getProfile(String number) {
        return userStore.findProfile(number);
    }

    @Override
    public String resolveName(@Nonnull String number) {
        return userStore.getUserAvatarPath(number);
    }

    private androidx.loader.content.CursorLoader buildSearchQuery(String title, String chatId, String chatNumber) {
        // These calls replace what buildBaseQuery set, so from the base only the USER_LIST target,
        // the notification URI and the null chat id check remain.
        androidx.loader.content.CursorLoader loader = buildBaseQuery(chatId, chatNumber);
        loader.setSelection("NAME LIKE ? OR PHONE_NUMBER LIKE ?");
        loader.setSelectionArgs(buildSearchArgs(title));
        return loader;
    }

    private static String[] buildSearchArgs(String title) {
        // Wraps the term in % for a substring match on name and phone number; % or _ inside title
        // act as SQL wildcards.
        String q = "%" + title + "%";
        return new String[] {q, q};
    }

    private androidx.loader.content.CursorLoader buildExcludeQuery(
            List<String> members, String chatId, String chatNumber) {
        androidx.loader.content.CursorLoader loader = buildBaseQuery(chatId, chatNumber);
        // Rows without a JID always pass; others pass when their JID is neither a member nor
        // chatId. Two members give ?,?,? bound to member one, member two and chatId.
        loader.setSelection("JID IS NULL OR JID NOT IN (" + placeholders(members.size() + 1) + ")");
        List<String> args = new ArrayList<>(members);
        args.add(chatId);
        loader.setSelectionArgs(args.toArray(new String[args.size()]));
        return loader;
    }

    private androidx.loader.content.CursorLoader buildIncludeQuery(
            List<String> members, String currentChatId, String currentPhoneNumber) {
        androidx.loader.content.CursorLoader loader = buildBaseQuery(currentChatId, currentPhoneNumber);
        // Keeps only rows that have a JID which is neither a member nor currentChatId;
        // placeholders and arguments are built as in buildExcludeQuery.
        loader.setSelection("JID IS NOT NULL AND JID NOT IN (" + placeholders(members.size() + 1) + ")");
        List<String> args = new ArrayList<>(members);
        args.add(currentChatId);
        loader.setSelectionArgs(args.toArray(new String[args.size()]));
        return loader;
    }

    private androidx.loader.content.CursorLoader buildBaseQuery(String chatId, String currentPhoneNumber) {
        // The null check runs before any selection is set, so a null chat id always throws.
        // Without a phone number only the JID condition is kept, an error is logged, and args
        // shrinks to one entry to match.
        androidx.loader.content.CursorLoader loader =
                new DatabaseCursorLoader(context, database, "USER_LIST", DataNotification.getUserListUri());
        if (chatId == null) {
            throw new IllegalArgumentException("No JID");
        }
        String notEquals;
        String[] args;
        notEquals = "(JID IS NULL OR JID != ?)";
        if (currentPhoneNumber != null) {
            notEquals += " AND (PHONE_NUMBER IS NULL OR PHONE_NUMBER != ?)";
            args = new String[] {chatId, currentPhoneNumber};
        } else {
            args = new String[] {chatId};
            Logger2.error("DataManager", "Query without phone number");
        }

        loader.setSelection(notEquals);
        loader.setSelectionArgs(args);
        return loader;
    }

    private androidx.loader.content.CursorLoader buildUnlinkedQuery(String currentPhoneNumber) {
        androidx.loader.content.CursorLoader loader =
                new DatabaseCursorLoader(context, database, "USER_LIST", DataNotification.getUserListUri());
        // Matches rows with no JID; since SQL != is never true against NULL, rows without a phone
        // number are left out as well.
        loader.setSelection("JID IS NULL AND PHONE_NUMBER != ?");
        loader.setSelectionArgs(new String[] {currentPhoneNumber});
        return loader;
    }

    private static String placeholders(int count) {
        // For count 3 the loop builds ?,?,?, with a trailing comma that is then dropped, giving
        // ?,?,?; callers here always pass at least 1.
        if (count == 0) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append("?,");
        }
        s.deleteCharAt(s.length() - 1);
        return s.toString();
    }

    private static String[] concatArgs(String[] a, String[] b) {
        // Elements of a come first, then b, keeping the positional binding order.
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Override
    public void clear() {
        database.beginTransaction();
        try {
            for (String table : AlohaDatabaseHelper.TABLE_NAMES) {
                database.execSQL("DELETE FROM " + table);
            }
            database.setTransactionSuccessful();
            // drop the entities cached by the dao session
            daoSession.chatMessageConfig.clearIdentityScope();
            daoSession.userConfig.clearIdentityScope();
            daoSession.userDetailsConfig.clearIdentityScope();
            daoSession.chatConfig.clearIdentityScope();
            daoSession.historyLogEntryConfig.clearIdentityScope();
            daoSession.xFileConfig.clearIdentityScope();
            daoSession.publicKeyConfig.clearIdentityScope();
            daoSession.keyblockKeyConfig.clearIdentityScope();
            daoSession.keyblockConfig.clearIdentityScope();
            daoSession.encryptedDataConfig.clearIdentityScope();
            daoSession.pendingMessageInfoConfig.clearIdentityScope();
            daoSession.profileConfig.clearIdentityScope();
            daoSession.trustedUserConfig.clearIdentityScope();
            daoSession.messageDraftConfig.clearIdentityScope();
            daoSession.realEmotionConfig.clearIdentityScope();
        } finally {
            database.endTransaction();
        }
    }

}
