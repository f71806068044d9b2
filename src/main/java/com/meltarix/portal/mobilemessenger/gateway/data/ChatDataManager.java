/*
 * Keeps the chat rows of the local database in step with contacts, messages, drafts and sync
 * state, and finds chats by name, id, message row or type. Lookups by name try a strong in-memory
 * cache keyed by chat name first, then a prebuilt per-thread query, and most loads put what they
 * find back into that cache. Chat writes mostly go through the chat DAO, then refresh or clear the
 * cache, then raise a change notification. Message work is handed to the messages store, which
 * must be assigned before any method that uses it runs.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatEntity;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.ChatMessageEntity;
import com.meltarix.portal.mobilemessenger.data.EntityConverter;
import com.meltarix.portal.mobilemessenger.data.MessageDraft;
import com.meltarix.portal.mobilemessenger.data.MessageDraftEntity;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.UserDetailsEntity;
import com.meltarix.portal.mobilemessenger.data.UserEntity;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MessageDraftEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ChatDataManager implements ChatGateway {

    /**
     * The constructor never sets this, so it must be assigned from outside before removeChatsOf,
     * deleteChat, markChatRead or the message counting methods are called.
     */
    public ChatMessageStore messages;

    /**
     * Maps chat name to entity and holds at most 100 entries with strong references. Because the
     * key is the name, not the id, deletes and saves that may remove or change a name clear the
     * whole cache instead of evicting one key.
     */
    private final org.greenrobot.essentials.ObjectCache<String, ChatEntity> chatCache =
            new org.greenrobot.essentials.ObjectCache<>(org.greenrobot.essentials.ObjectCache.ReferenceType.STRONG, 100, 0);
    private final DataNotification notifications;
    private final SqlCipherDatabase database;
    private final ChatEntityDao chatDao;
    private final UserEntityDao userDao;
    private final MessageDraftEntityDao draftDao;
    private final UserDataStore userStore;
    private final org.greenrobot.greendao.query.Query<ChatEntity> nameQuery;
    private final org.greenrobot.greendao.query.Query<ChatEntity> sortedChatsQuery;
    private final org.greenrobot.greendao.query.Query<MessageDraftEntity> draftQuery;
    private final Labeled session;
    private PlaybackListener syncState;

    public ChatDataManager(
            MobileMessengerDaoSession daoSession,
            DataNotification notifications,
            UserDataStore userStore,
            PlaybackListener syncState,
            Labeled session) {

        this.notifications = notifications;
        this.database = (SqlCipherDatabase) daoSession.getDatabase();
        this.chatDao = daoSession.chatDao;
        this.userDao = daoSession.userDao;
        this.draftDao = daoSession.messageDraftDao;
        this.userStore = userStore;
        this.syncState = syncState;
        this.session = session;
        // Built once with a null placeholder; each use binds the real name as parameter 0 on the
        // instance for the calling thread, since greenDAO queries are tied to a thread. draftQuery
        // follows the same pattern with the chat id.
        nameQuery = chatDao.queryBuilder()
                .where(ChatEntityDao.Properties.name.eq((Object) null), new org.greenrobot.greendao.query.WhereCondition[0]).build();
        sortedChatsQuery = chatDao.queryBuilder()
                .orderDesc(new org.greenrobot.greendao.Property[]{ChatEntityDao.Properties.lastMessageTimestamp}).limit(0).build();
        draftQuery = draftDao.queryBuilder()
                .where(MessageDraftEntityDao.Properties.chatId.eq((Object) null), new org.greenrobot.greendao.query.WhereCondition[0]).build();
        // This only runs when syncState has no stored state. The long from the chat DAO is
        // narrowed to int before it is passed on.
        if (!syncState.hasStoredState()) {
            syncState.setInitialChatCount((int) chatDao.count());
        }
    }

    @Override
    public void removeChatsOf(final String name) {
        Chat chat = findChat(name);
        if (chat != null) {
            long chatId = chat.getId();
            removeMessages(chatId);
            deleteChat2(chatId);
        } else {
            throw new NoSuchElementException("Cannot find a chat with name: " + name);
        }
    }

    private void removeMessages(final long chatId) {
        for (ChatMessage message : messages.getByThread(chatId)) {
            messages.deleteMessageAndEmptyChat(message);
        }
    }

    /**
     * Shared last step of every chat removal: lowers the sync count, drops the draft, deletes the
     * row, empties the name cache and announces the id as changed.
     */
    private void deleteChat2(final long chatId) {
        syncState.onChatRemoved();
        deleteDraft(chatId);
        chatDao.deleteByKey(chatId);
        chatCache.clear();
        notifications.notifyChatChanged(chatId);
    }

    private void deleteDraft(long chatId) {
        MessageDraft draft = getDraft(chatId);
        if (draft != null) {
            draftDao.delete(EntityConverter.toMessageDraftEntity(draft));
        }
    }

    @Override
    public void deleteChat(final long chatId) {
        if (messages.findNewestInChat(chatId) == null) {
            deleteChat2(chatId);
        }
    }

    @Override
    public void markChatRead(String chatJid, long timestamp) {
        Chat chat = findChat(chatJid);
        if (chat != null) {
            messages.removeRange(chat.getId(), timestamp);
            deleteChat(chat.getId());
        }
    }

    @Override
    public void clearChats() {
        long start = SystemClock.uptimeMillis();
        List<ChatEntity> chatsToUpdate = new ArrayList<>();
        Cursor cursor = database.query("USER_LIST", null, null, null, null);
        List<String> jids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String jid = cursor.getString(cursor.getColumnIndex("JID"));
                if (!TextUtils.isEmpty(jid)) {
                    // create is false, so a row with no chat yet gives null and only adds its JID
                    // to the list.
                    Chat chat = getOrCreateChat(jid, "USER", false);
                    String number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
                    if (!TextUtils.isEmpty(number)) {
                        // findUserChat may already have renamed a chat stored under this number to
                        // the JID, so a chat found here is a second one still keyed by the number,
                        // and it is removed together with its messages.
                        Chat nrChat = getOrCreateChat(number, "USER", false);
                        if (nrChat != null) {
                            removeChatsOf(number);
                        }
                    }
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    String imageUri = cursor.getString(cursor.getColumnIndex("CONTACT_IMAGE_URI"));
                    if (chat != null && (!StringUtils.areEqual(imageUri, chat.getImage())
                            || !StringUtils.areEqual(name, chat.getTitle()))) {
                        Logger2.debug2("ChatDataManager", "Updating chat " + chat.getId() +
                                " to \"" + name + "\" and \"" + imageUri + "\"");
                        chat.setTitle(name);
                        chat.setImage(imageUri);
                        chatsToUpdate.add(EntityConverter.toChatEntity(chat));
                    }
                }
                // Collected for every row with a JID, chat or not, so the query below can pick out
                // user chats whose name is missing from USER_LIST.
                String value = cursor.getString(cursor.getColumnIndex("JID"));
                if (!TextUtils.isEmpty(value)) {
                    jids.add(value);
                }
            }
        } finally {
            cursor.close();
        }
        // Those chats are not deleted here; each only gets a change notification.
        for (ChatEntity chat : (List<ChatEntity>) chatDao.queryBuilder()
                .where(ChatEntityDao.Properties.type.eq("USER"),
                        new org.greenrobot.greendao.query.WhereCondition[]{ChatEntityDao.Properties.name.notIn(jids)}).build().list()) {
            notifications.notifyChatChanged(chat.getId());
        }
        if (!chatsToUpdate.isEmpty()) {
            chatDao.updateInTx(chatsToUpdate);
            // Emptied before re-adding so no older copy of an updated chat stays under its name.
            chatCache.clear();
            cacheChats(chatsToUpdate);
            notifications.notifyDataChanged();
        }
        Logger2.debug2("ChatDataManager", "Updated " + chatsToUpdate.size() + " chats in " +
                (SystemClock.uptimeMillis() - start) + " ms");
    }

    @Override
    public Chat getChatById(long id) {
        ChatEntity chatEntity = (ChatEntity) chatDao.load(id);
        cacheChat(chatEntity);
        return EntityConverter.toChat(chatEntity);
    }

    @Override
    public Chat findChat(String name) {
        ChatEntity chatEntity = chatCache.get(name);
        if (chatEntity == null) {
            chatEntity = nameQuery.forCurrentThread().setParameter(0, name).unique();
            cacheChat(chatEntity);
        }
        return EntityConverter.toChat(chatEntity);
    }

    @Override
    public Chat getOrCreateChat(String name, String type, boolean create) {
        Chat chat = "USER".equals(type) ? findUserChat(name) : findChat(name);
        if (chat == null && create) {
            chat = createChat(name, type);
        }
        return chat;
    }

    @Nullable
    private Chat findUserChat(String from) {
        if (Chat.isJid(from)) {
            Chat chat = findChat(from);
            if (chat != null) {
                return chat;
            }
            UserDetails userDetails = userStore.findUserDetails(from);
            if (userDetails != null && userDetails.getPhoneNumber() != null) {
                Chat phoneChat = findChat(userDetails.getPhoneNumber());
                if (phoneChat != null) {
                    phoneChat.setName(from);
                    saveChat(phoneChat);
                    return phoneChat;
                }
            }
        }
        return findChat(from);
    }

    @Override
    public Chat getChatByRowId(long rowId) {
        org.greenrobot.greendao.query.QueryBuilder<ChatEntity> query = chatDao.queryBuilder();
        query.join(ChatMessageEntity.class, ChatMessageEntityDao.Properties.ChatId)
                .where(ChatMessageEntityDao.Properties.Id.eq(rowId));
        ChatEntity chat = query.build().unique();
        cacheChat(chat);
        return EntityConverter.toChat(chat);
    }

    /**
     * New chats start undeleted and titled UNKNOWN_USER. For USER chats the contact is found by
     * joining users to user details on rawContactId and matching name against the JID or the phone
     * number; a match supplies title and image, and participants are set to 2. Caching, notifying
     * and onChatAdded follow the insert because the insert assigns the id.
     */
    private Chat createChat(String name, String type) {
        ChatEntity chat = new ChatEntity();
        chat.setType(type);
        chat.setName(name);
        chat.setIsDeleted(false);
        chat.setTitle("UNKNOWN_USER");
        if ("USER".equals(type)) {
            org.greenrobot.greendao.query.QueryBuilder<UserEntity> query = userDao.queryBuilder();
            query.join(UserEntityDao.Properties.rawContactId, UserDetailsEntity.class, UserDetailsEntityDao.Properties.rawContactId).whereOr(
                    UserDetailsEntityDao.Properties.jid.eq(name),
                    UserDetailsEntityDao.Properties.phoneNumber.eq(name),
                    new org.greenrobot.greendao.query.WhereCondition[0]
            );
            UserEntity user = query.build().unique();
            if (user != null) {
                chat.setTitle(user.getName());
                chat.setImage(user.getContactImageUri());
            }
            chat.setNumOfParticipants(2);
        }
        chatDao.insert(chat);
        cacheChat(chat);
        notifications.notifyChatChanged(chat.getId());
        syncState.onChatAdded();
        return EntityConverter.toChat(chat);
    }

    @Override
    public List<Chat> getAllChats() {
        List<ChatEntity> entities = chatDao.queryBuilder()
                .where(ChatEntityDao.Properties.isDeleted.eq(Boolean.FALSE), new org.greenrobot.greendao.query.WhereCondition[0]).build().list();
        cacheChats(entities);
        return EntityConverter.toChatList(entities);
    }

    @Override
    public List<Chat> getChatList() {
        List<ChatEntity> entities = chatDao.loadAll();
        cacheChats(entities);
        return EntityConverter.toChatList(entities);
    }

    @Override
    public List<Chat> getChatPage(final int page, final int pageSize) {
        if (page <= 0) {
            throw new IndexOutOfBoundsException("Page should be >= 1, was " + page);
        }
        List<ChatEntity> chats =
                chatDao.queryBuilder()
                        .orderDesc(new org.greenrobot.greendao.Property[]{ChatEntityDao.Properties.lastMessageTimestamp})
                        .offset((page - 1) * pageSize)
                        .limit(pageSize)
                        .build()
                        .list();
        return EntityConverter.toChatList(chats);
    }

    @Override
    public List<Chat> getActiveChats() {
        final org.greenrobot.greendao.query.QueryBuilder<ChatEntity> query = chatDao.queryBuilder();
        final org.greenrobot.greendao.query.WhereCondition activeUserChats = ChatEntityDao.Properties.type.eq("USER");
        // user chats whose name is a JID
        final org.greenrobot.greendao.query.WhereCondition[] jidChats = new org.greenrobot.greendao.query.WhereCondition[]{
                new org.greenrobot.greendao.query.WhereCondition.PropertyCondition(ChatEntityDao.Properties.name, " LIKE ?", "%@%")};
        final List<ChatEntity> userChats = query.where(activeUserChats, jidChats).build().list();
        cacheChats(userChats);
        return EntityConverter.toChatList(userChats);

    }

    @Override
    public void saveChat(Chat chat) {
        ChatEntity chatEntity = EntityConverter.toChatEntity(chat);
        chatDao.update(chatEntity);
        chatCache.clear();
        cacheChat(chatEntity);
        notifications.notifyChatChanged(chat.getId());
    }

    private void cacheChats(Iterable<ChatEntity> chats) {
        for (ChatEntity chatEntity : chats) {
            cacheChat(chatEntity);
        }
    }

    /**
     * Null entities and empty names are skipped, so a failed load leaves the cache unchanged.
     */
    private void cacheChat(ChatEntity chatEntity) {
        if (chatEntity != null && !"".equals(chatEntity.getName())) {
            chatCache.put(chatEntity.getName(), chatEntity);
        }
    }

    @Override
    public void markAllMessagesSeen(@Nonnull String chatId) {
        Chat chat = findChat(chatId);
        if (chat != null) {
            long lastMessageTimestamp = getLastMessageTimestamp(chat.getId());
            chat.setLastSeenMessageTimestamp(lastMessageTimestamp);
            saveChat(chat);
        }
    }

    private Long getLastMessageTimestamp(long chatId) {
        // Takes MAX of the ServerTime column in MESSAGES for this chat id, written into the SQL as
        // a quoted literal; the statement is closed even if the query throws.
        final String query = "SELECT MAX(" + ChatMessageEntityDao.Properties.ServerTime.columnName +
                ") FROM MESSAGES" +
                " WHERE " + ChatMessageEntityDao.Properties.ChatId.columnName +
                " = '" + chatId + "'";
        org.greenrobot.greendao.database.DatabaseStatement cursor = database.compileStatement(query);
        try {
            return cursor.simpleQueryForLong();
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<Long> getGroupChatIds() {
        List<ChatEntity> chats = chatDao.queryBuilder()
                .where(ChatEntityDao.Properties.type.eq(ChatMessage.ChatType.GROUP.getString()),
                        new org.greenrobot.greendao.query.WhereCondition[0])
                .build().list();
        cacheChats(chats);
        List<Long> ids = new ArrayList<>(chats.size());
        for (ChatEntity chat : chats) {
            ids.add(chat.getId());
        }
        return ids;
    }

    @Override
    public void muteChatUntil(@Nonnull Chat chat, long muteUntil) {
        chat.setMuteUntilTime(muteUntil);
        ChatEntity chatEntity = EntityConverter.toChatEntity(chat);
        chatDao.update(chatEntity);
        cacheChat(chatEntity);
        notifications.notifyChatChanged(chat.getId());
    }

    @Override
    public void setMuteUntil(@Nonnull String chatId, long muteEnd) {
        Chat chat = findChat(chatId);
        if (chat != null) {
            muteChatUntil(chat, muteEnd);
        }
    }

    @Override
    public void unmuteChat(@Nonnull Chat chat) {
        muteChatUntil(chat, 0L);
    }

    @Override
    public void saveDraft(long chatId, @Nonnull String draft) {
        MessageDraftEntity messageDraft = draftQuery.forCurrentThread().setParameter(0, chatId).unique();
        if (messageDraft == null) {
            messageDraft = new MessageDraftEntity();
            messageDraft.setChatId(chatId);
        }
        messageDraft.setText(draft);
        draftDao.insertOrReplace(messageDraft);
    }

    @Nullable
    @Override
    public MessageDraft getDraft(long chatId) {
        MessageDraftEntity messageDraftEntity = draftQuery.forCurrentThread().setParameter(0, chatId).unique();
        return EntityConverter.toMessageDraft(messageDraftEntity);
    }

    @Override
    public List<ChatMessage> getMessages(String chatId, String curNumber) {
        return messages.getMessagesByKeys(chatId, curNumber);
    }

    @Override
    public ChatMessage getLatestMessage(@Nonnull String number, @Nonnull String chatId) {
        return messages.findByRemoteKeys(number, chatId);
    }

    @Override
    public int countUnreadMessages(@Nonnull String number, @Nonnull String chatId) {
        return messages.countByKeys(number, chatId);
    }

    @Override
    public boolean hasUnreadChats() {
        String currentNumber = session.getLabel();
        if (currentNumber != null) {
            for (Chat chat : getChatList()) {
                String userId = chat.getName();
                if (countMessages(userId, currentNumber) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int countMessages(String chatId, String currentNumber) {
        return messages.countByKeys(chatId, currentNumber);
    }

    @Override
    public int countUnreadChats(@Nonnull String chatId) {
        return messages.getByRecipient(chatId).size();
    }

    @Nullable
    @Override
    public String getLastMessageText(@Nonnull String userId) {
        Chat chat = findChat(userId);
        if (chat == null) {
            return userStore.getUserNickname(userId);
        } else if ("USER".equals(chat.getType())) {
            return userStore.getUserNickname(userId);
        } else if ("GROUP".equals(chat.getType())) {
            return chat.getTitle();
        }
        throw new IllegalArgumentException("Unexpected type for chat: " + chat);
    }

    @Override
    public void setLastActivity(@Nonnull String archiveId, @Nonnull Date time) {
        List<ChatEntity> chats = chatDao.loadAll();
        for (ChatEntity chat : chats) {
            chat.setSyncNewestArchiveId(archiveId);
            chat.setSyncNewestTime(time.getTime());
        }
        chatDao.updateInTx(chats);
    }

    @Nullable
    @Override
    public String getSelectedChatId() {
        ChatEntity chat = (ChatEntity) chatDao.queryBuilder()
                .orderDesc(new org.greenrobot.greendao.Property[]{ChatEntityDao.Properties.lastMessageTimestamp}).limit(1).build().unique();
        return chat == null ? null : chat.getSyncNewestArchiveId();
    }

}
