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

/**
 * Builds loaders and queries over USER_LIST and TRUSTED_USERS, and forwards chat, message and user
 * calls to the injected stores. Whenever a condition is combined, each "?" added to the selection
 * text must get a value at the same position in the argument array.
 */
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
        this.database = (SqlCipherDatabase) daoSession.database;
        this.historyLogDao = daoSession.historyLogEntryDao;
    }

    @Override
    public Object loadAll() {
        return new DatabaseCursorLoader(context, database,
                "TRUSTED_USERS", DataNotification.getTrustedUsersUri());
    }

    /**
     * The result comes straight from database.query, and the same value is matched against both
     * JID and PHONE_NUMBER. The caller must close it.
     */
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

    /**
     * The unlinked condition is parenthesised before the AND so its parts are not regrouped.
     * Argument order follows placeholder order: current number first, then the two search
     * patterns.
     */
    @Override
    public Object findChatsByPair(String number, String currentPhoneNumber) {
        androidx.g.b.b_2 loader = buildUnlinkedQuery(currentPhoneNumber);
        loader.i = String.format("(%s) AND (NAME LIKE ? OR PHONE_NUMBER LIKE ?)", loader.i);
        loader.j = concatArgs(loader.j, buildSearchArgs(number));
        return loader;
    }

    @Override
    public Object findChatsByUser(String currentPhoneNumber) {
        return buildUnlinkedQuery(currentPhoneNumber);
    }

    /**
     * Search arguments come before include arguments, the same order as the two parenthesised
     * parts of the selection.
     */
    @Override
    public Object loadChatsForMembersWithTitle(
            List members, String title,
            String currentChatId, String currentPhoneNumber) {
        androidx.g.b.b_2 nameQuery = buildSearchQuery(title, currentChatId, currentPhoneNumber);
        androidx.g.b.b_2 includeQuery = buildIncludeQuery(members, currentChatId, currentPhoneNumber);
        nameQuery.i = String.format("(%s) AND (%s)", nameQuery.i, includeQuery.i);
        nameQuery.j = concatArgs(nameQuery.j, includeQuery.j);
        return nameQuery;
    }

    @Override
    public Object findChatsByMembersAndTitle(
            List members, String title,
            String currentChatId, String currentPhoneNumber) {
        androidx.g.b.b_2 nameQuery = buildSearchQuery(title, currentChatId, currentPhoneNumber);
        androidx.g.b.b_2 excludeQuery = buildExcludeQuery(members, currentChatId, currentPhoneNumber);
        nameQuery.i = String.format("(%s) AND (%s)", nameQuery.i, excludeQuery.i);
        nameQuery.j = concatArgs(nameQuery.j, excludeQuery.j);
        return nameQuery;
    }

    @Override
    public void deleteChat(String name) {
        chatStore.removeChatsOf(name);
    }

    @Override
    public void deleteChatMessages(String name, String value) {
        userStore.setUserValue(name, value);
    }

    @Override
    public void updateProfile(String number, String token) {
        userStore.setUserValueFor(number, token);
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
        return userStore.getUserName(number);
    }

    private androidx.g.b.b_2 buildSearchQuery(String title, String chatId, String chatNumber) {
        androidx.g.b.b_2 loader = buildBaseQuery(chatId, chatNumber);
        loader.i = "NAME LIKE ? OR PHONE_NUMBER LIKE ?";
        loader.j = buildSearchArgs(title);
        return loader;
    }

    /**
     * For example, "ann" gives "%ann%" for both NAME and PHONE_NUMBER. Any % or _ inside title
     * also acts as a LIKE wildcard.
     */
    private static String[] buildSearchArgs(String title) {
        String q = "%" + title + "%";
        return new String[] {q, q};
    }

    /**
     * There is one placeholder more than the member count because chatId is appended last. For
     * example, members [a, b] give "?,?,?" with arguments [a, b, chatId].
     */
    private androidx.g.b.b_2 buildExcludeQuery(
            List<String> members, String chatId, String chatNumber) {
        androidx.g.b.b_2 loader = buildBaseQuery(chatId, chatNumber);
        loader.i = "JID IS NULL OR JID NOT IN (" + placeholders(members.size() + 1) + ")";
        List<String> args = new ArrayList<>(members);
        args.add(chatId);
        loader.j = args.toArray(new String[args.size()]);
        return loader;
    }

    private androidx.g.b.b_2 buildIncludeQuery(
            List<String> members, String currentChatId, String currentPhoneNumber) {
        androidx.g.b.b_2 loader = buildBaseQuery(currentChatId, currentPhoneNumber);
        loader.i = "JID IS NOT NULL AND JID NOT IN (" + placeholders(members.size() + 1) + ")";
        List<String> args = new ArrayList<>(members);
        args.add(currentChatId);
        loader.j = args.toArray(new String[args.size()]);
        return loader;
    }

    /**
     * A null chatId throws IllegalArgumentException. With a phone number there are two conditions
     * and two arguments. Without one, only the JID condition is used and an error is logged.
     */
    private androidx.g.b.b_2 buildBaseQuery(String chatId, String currentPhoneNumber) {
        androidx.g.b.b_2 loader =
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

        loader.i = notEquals;
        loader.j = args;
        return loader;
    }

    /**
     * Selects rows without a JID. In SQL, "PHONE_NUMBER != ?" is not true for a NULL PHONE_NUMBER,
     * so those rows are dropped as well.
     */
    private androidx.g.b.b_2 buildUnlinkedQuery(String currentPhoneNumber) {
        androidx.g.b.b_2 loader =
                new DatabaseCursorLoader(context, database, "USER_LIST", DataNotification.getUserListUri());
        loader.i = "JID IS NULL AND PHONE_NUMBER != ?";
        loader.j = new String[] {currentPhoneNumber};
        return loader;
    }

    /**
     * Returns "" for 0. Otherwise the trailing comma is removed, so 3 gives "?,?,?". Callers here
     * always pass at least 1.
     */
    private static String placeholders(int count) {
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

    /**
     * The elements of a come first, then those of b. Neither array may be null.
     */
    private static String[] concatArgs(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Empties every table in AlohaDatabaseHelper.TABLE_NAMES inside one transaction. If a DELETE
     * throws, setTransactionSuccessful is never reached, the DAO session configs are not touched,
     * and the finally block ends the transaction without it being marked successful.
     */
    @Override
    public void clear() {
        database.beginTransaction();
        try {
            for (String table : AlohaDatabaseHelper.TABLE_NAMES) {
                database.execSQL("DELETE FROM " + table);
            }
            database.setTransactionSuccessful();
            // drop the entities cached by the dao session
            daoSession.firstDaoConfig.b();
            daoSession.secondDaoConfig.b();
            daoSession.thirdDaoConfig.b();
            daoSession.fourthDaoConfig.b();
            daoSession.fifthDaoConfig.b();
            daoSession.sixthDaoConfig.b();
            daoSession.seventhDaoConfig.b();
            daoSession.eighthDaoConfig.b();
            daoSession.ninthDaoConfig.b();
            daoSession.tenthDaoConfig.b();
            daoSession.eleventhDaoConfig.b();
            daoSession.twelfthDaoConfig.b();
            daoSession.thirteenthDaoConfig.b();
            daoSession.fourteenthDaoConfig.b();
            daoSession.fifteenthDaoConfig.b();
        } finally {
            database.endTransaction();
        }
    }

}
