/*
 * Stores chat messages, the file records attached to them and pending-send records through
 * greenDAO DAOs, while keeping each chat's last-message timestamp current and publishing change
 * events. A new message goes from saveMessageTo or saveMessageToGroup through insertMessageInChat,
 * which resolves the chat and notifies the read tracker, into saveMessage. saveMessage fixes the
 * message's proper time and then runs insertMessageRecord in one transaction, which writes the
 * row, its files, the chat timestamp and an insert event. Deletions remove files on disk, then
 * file rows and the message row, then recompute the chat's last-message timestamp from what
 * remains. Reads mostly convert entities to ChatMessage and load their files only for FILE
 * messages.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.ChatMessage.State;
import com.meltarix.portal.mobilemessenger.data.ChatMessageEntity;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfoEntity;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.data.XFileEntity;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.PendingMessageInfoEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.XFileEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;

import org.greenrobot.greendao.query.CloseableListIterator;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toChatEntity;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toChatMessage;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toChatMessageEntity;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toChatMessageEntityList;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toChatMessageList;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toPendingMessageInfo;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toPendingMessageInfoEntity;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toXFileEntity;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toXFileEntityList;
import static com.meltarix.portal.mobilemessenger.data.EntityConverter.toXFileList;

/**
 * Every sort, window and last-message timestamp here uses the message's proper time, which is the
 * server time when it is positive and otherwise the local time.
 */
public final class ChatMessageDataManager implements ChatMessageStore {
    private final ChatEntityDao chatEntityDao;
    final ChatMessageEntityDao chatMessageDao;
    private final XFileEntityDao xFileDao;
    private final PendingMessageInfoEntityDao pendingMessageInfoDao;
    final MessageChangeNotifier eventPublisher;
    final DataNotification dataNotification;
    private final ChatGateway chatRepository;
    private final PlaybackListener chatReadTracker;
    /**
     * The four prepared queries below are built once with placeholder values. Each call binds its
     * real values through forCurrentThread().setParameter, so one built query can serve several
     * threads.
     */
    private final Query<XFileEntity> xFileQuery;
    private final Query<ChatMessageEntity> messageByIdQuery;
    private final Query<ChatMessageEntity> messageByRemoteIdQuery;
    private final Query<ChatMessageEntity> messagesByChatQuery;
    private final Labeled userSession;
    private final MobileMessengerDaoSession daoSession;

    /**
     * The DAOs are all taken from the same session so that its runInTx wraps their writes in one
     * transaction. The queries are compiled here because they depend on those DAOs.
     */
    public ChatMessageDataManager(MobileMessengerDaoSession sess, DataNotification dataNotification, MessageChangeNotifier eventPublisher, ChatGateway chatDataManager, PlaybackListener playbackListener, Labeled userSession) {
        daoSession = sess;
        this.dataNotification = dataNotification;
        this.eventPublisher = eventPublisher;
        this.chatRepository = chatDataManager;
        this.chatReadTracker = playbackListener;
        this.userSession = userSession;
        chatEntityDao = daoSession.chatDao;
        chatMessageDao = daoSession.chatMessageDao;
        xFileDao = daoSession.xFileDao;
        pendingMessageInfoDao = daoSession.pendingMessageInfoDao;
        // Placeholder parameter 0 is the owning message id, which getFiles binds.
        xFileQuery = QueryBuilder.internalCreate(xFileDao).where(XFileEntityDao.Properties.messageId.eq(0)).build();
        // Filters on ArchiveId. findByRemoteId binds parameter 0 and expects at most one match.
        messageByIdQuery = QueryBuilder.internalCreate(chatMessageDao).where(ChatMessageEntityDao.Properties.ArchiveId.eq(null)).build();
        // Parameters 0 and 1 are the sender and the message id, which findByKeys binds to detect
        // duplicates.
        messageByRemoteIdQuery = QueryBuilder.internalCreate(chatMessageDao)
                .where(ChatMessageEntityDao.Properties.From.eq(null), ChatMessageEntityDao.Properties.MessageId.eq(null)).build();
        messagesByChatQuery = QueryBuilder.internalCreate(chatMessageDao).where(ChatMessageEntityDao.Properties.ChatId.eq(0)).build();
    }

    @Override
    public final boolean saveMessageTo(String recipient, ChatMessage message) {
        return insertMessageInChat(recipient, "USER", message);
    }

    @Override
    public final boolean saveMessageToGroup(String recipient, ChatMessage message) {
        return insertMessageInChat(recipient, "GROUP", message);
    }

    private boolean insertMessageInChat(String recipient, String chatType, ChatMessage message) {
        // The chat is created when it is missing, so the chat id set on the next line is never
        // left unset by this path.
        Chat chat = chatRepository.getOrCreateChat(recipient, chatType, true);
        message.setChatId(chat.getId());
        // Only USER chats touch the read tracker. For a JID recipient, onInviteAnswered runs only
        // when the message's "to" equals the session label. Other recipients use onUserInvited.
        if ("USER".equals(chatType)) {
            Long chatId = message.getChatId();
            String from = message.getTo();
            if (Chat.isJid(recipient)) {
                if (from != null && chatId != null && userSession.getLabel() != null && from.equals(userSession.getLabel())) {
                    this.chatReadTracker.onInviteAnswered(chatId);
                }
            } else {
                if (chatId != null && chatReadTracker != null) {
                    this.chatReadTracker.onUserInvited(chatId);
                }
            }
        }

        // saveMessage re-reads the chat by id and throws if it cannot be found.
        return saveMessage(message);
    }

    @Override
    public final boolean saveMessage(final ChatMessage message) {
        // A message without a chat id is rejected before any write. insertMessageInChat fills the
        // chat id on its path, but direct callers must set it themselves.
        final Long chatId = message.getChatId();
        if (chatId == null) {
            throw new IllegalArgumentException("Chat not set on message");
        }
        final Chat chat = chatRepository.getChatById(chatId);
        if (chat == null) {
            throw new IllegalStateException("Chat unavailable: " + chatId);
        }
        // Proper time is fixed before the transaction, so both the stored row and the chat
        // timestamp use the adjusted value.
        adjustProperTime(message, chat);

        // The lambda cannot assign a local variable, so a one-element array carries the result
        // out. Every normal return from insertMessageRecord sets it, and an exception leaves
        // through runInTx instead, so the unboxing below sees a value.
        final Boolean[] isSuccess = new Boolean[]{null};
        // runInTx marks the transaction successful only when the lambda returns. The
        // IllegalStateException thrown for an unsupported file chat therefore rolls back the
        // message row inserted before it.
        daoSession.runInTx(() -> insertMessageRecord(message, isSuccess, chat, chatId));
        return isSuccess[0];
    }

    private void insertMessageRecord(ChatMessage message,
                                     Boolean[] isSuccess, Chat chat, Long chatId) {
        try {
            // De-duplication uses sender plus message id. A message without a message id is always
            // inserted as a new row.
            final ChatMessage existing = message.getMessageId() != null
                    ? findByKeys(message.getFrom(), message.getMessageId())
                    : null;
            if (existing == null || existing.getId() == null) {
                message.setId(chatMessageDao.insert(toChatMessageEntity(message)));
            } else {
                // The existing row's id is reused and no second row is written. Files, the chat
                // timestamp and the MESSAGE_INSERTED event still follow below.
                message.setId(existing.getId());
            }
        } catch (RuntimeException ex) {
            // SQLite result 19 is SQLITE_CONSTRAINT and 2067 is its UNIQUE variant, so these
            // messages are logged only at debug level. Every failure returns false with nothing
            // written, no files, no timestamp change and no event.
            final String msg = ex.getMessage();
            // SQLite constraint errors
            if (msg != null
                    && (msg.contains("(code 2067)")
                    || msg.contains("(code 19)")
                    || msg.contains("error code 19:"))) {
                Logger2.debug2("DataManager", "Inserting into table MESSAGES failed (non-UNIQUE): " + ex);
            } else {
                Logger2.error("DataManager", "Inserting into table MESSAGES failed", ex);
            }
            isSuccess[0] = false;
            return;
        }

        if (message.getId() != null && message.getFiles().size() > 0) {
            if (StringUtils.supportsFiles(chat.getName())) {
                insertFiles(message.getId(), message.getFiles());
            } else {
                throw new IllegalStateException("This chat does not support storing files: " + chatId + " (" + chat.getName() + ")");
            }
        }
        // checkNewer true only moves the chat timestamp forward. A late message older than the
        // chat's last message leaves the timestamp unchanged.
        updateChatTimestamp(chat, message, true);
        this.eventPublisher.changes.call(new MessageChangeNotifier.MessageChangedEvent(message, MessageChangeNotifier.MessageChange.MESSAGE_INSERTED));
        isSuccess[0] = true;
    }

    /**
     * Uses the newest message that is not ROOM_STATUS, with checkNewer false, so the timestamp may
     * move backwards after a deletion. Example: the chat is at 500, the message at 500 is deleted
     * and the newest remaining one is at 300, so the chat becomes 300. When no message remains,
     * the timestamp is left untouched.
     */
    private void refreshLastMessageTimestamp(long chatId) {
        List<ChatMessage> result = getMessagesBefore(chatId, 1);
        if (result != null && !result.isEmpty())
            updateChatTimestampById(chatId, result.get(0), false);
    }

    private void updateChatTimestampById(long chatId, ChatMessage message, boolean checkNewer) {
        Chat chat = chatRepository.getChatById(chatId);
        updateChatTimestamp(chat, message, checkNewer);
    }

    /**
     * The chat is saved only when something changes. With checkNewer set, a chat at 1000 ignores a
     * message at 900 but takes 1200. Null chats and messages without proper time are ignored.
     */
    private void updateChatTimestamp(Chat chat, ChatMessage message, boolean checkNewer) {
        boolean hasTimestamp = message != null && message.getProperTime() != null;
        if (chat != null && hasTimestamp && (!checkNewer || message.getProperTime() > chat.getLastMessageTimestamp())) {
            chat.setLastMessageTimestamp(message.getProperTime());
            chatRepository.saveChat(chat);
        }
    }

    /**
     * Requires a stored message. The new state is written through updateMessage.
     */
    @Override
    public final void updateState(ChatMessage message, State state) {
        if (message.getId() == null) {
            throw new IllegalArgumentException("Non-existing message");
        }
        message.setState(state);
        updateMessage(message);
    }

    @Override
    public final void updateStateByKeys(String from, String messageId, State state) {
        // The lookup also loads the message's files. A miss only logs a warning, so callers get no
        // signal that nothing was updated.
        ChatMessage message = findByKeys(from, messageId);
        if (message != null) {
            message.setState(state);
            updateMessage(message);
        } else {
            Logger2.warn("DataManager", "Could not find message " + messageId);
        }
    }

    /**
     * The newest message of the chat by proper time, or null when the chat has none.
     */
    @Override
    public final ChatMessage findNewestInChat(long chatId) {
        // getLatest includes ROOM_STATUS messages, so the result may be a status entry.
        List<ChatMessage> messageList = getLatest(chatId, 1);
        if (messageList.size() == 0) {
            return null;
        } else {
            return messageList.get(0);
        }
    }

    @Override
    public final List<ChatMessage> getLatest(long chatId, int limit) {
        // Sorts newest first by proper time, including every message type. Compare
        // getMessagesBefore, which drops ROOM_STATUS messages.
        return toChatMessageList(
                QueryBuilder.internalCreate(chatMessageDao)
                        .where(ChatMessageEntityDao.Properties.ChatId.eq(chatId))
                        .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                        .limit(limit)
                        .build()
                        .list()
        );
    }

    @Override
    public final List<ChatMessage> getByConversation(String from) {
        // Only messages from this sender in RETRY state are returned, without their files being
        // loaded.
        return toChatMessageList(
                QueryBuilder.internalCreate(chatMessageDao)
                        .where(ChatMessageEntityDao.Properties.From.eq(from),
                                ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.RETRY.getValue()))
                        .build()
                        .list()
        );
    }

    @Override
    public final long countByConversation(String from) {
        // Uses the same filter as getByConversation, counted in the database without loading rows.
        return QueryBuilder.internalCreate(chatMessageDao)
                .where(ChatMessageEntityDao.Properties.From.eq(from),
                        ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.RETRY.getValue()))
                .buildCount().count();
    }

    private void insertFiles(long parentId, List<XFile> files) {
        // Each file is stamped with its parent message id before conversion, so the inserted rows
        // carry the link that getFiles queries on.
        for (XFile file : files) {
            file.setMessageId(parentId);
        }
        xFileDao.insertInTx(toXFileEntityList(files));

        // File observers are notified after every insert, update or batch update in this class.
        dataNotification.notifyUris(DataNotification.getFileUris());
    }

    @Override
    public final void updateFiles(List<XFile> files) {
        // Rows are matched by key, so the files must already be stored.
        xFileDao.updateInTx(toXFileEntityList(files));
        dataNotification.notifyUris(DataNotification.getFileUris());
    }

    @Override
    public final void updateFile(XFile file) {
        xFileDao.update(toXFileEntity(file));
        dataNotification.notifyUris(DataNotification.getFileUris());
    }

    @Override
    public List<ChatMessage> getAll() {
        // Returns FILE messages in RETRY state. Each one gets its files plus the recipient and
        // chat type of its chat, which the rows alone do not hold.
        List<ChatMessage> result = toChatMessageList(
                QueryBuilder.internalCreate(chatMessageDao)
                        .where(ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.RETRY.getValue()),
                                ChatMessageEntityDao.Properties.Type.eq(ChatMessage.Type.FILE.getValue()))
                        .build()
                        .list()
        );
        for (ChatMessage message : result) {
            loadFiles(message);
            fillRecipientAndChatType(message);
        }
        return result;
    }

    @Override
    public List<ChatMessage> getUnsent() {
        // Returns FILE messages still in UPLOADING state, filled the same way as getAll.
        List<ChatMessage> result = toChatMessageList(
                QueryBuilder.internalCreate(chatMessageDao)
                        .where(ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.UPLOADING.getValue()),
                                ChatMessageEntityDao.Properties.Type.eq(ChatMessage.Type.FILE.getValue()))
                        .build()
                        .list()
        );
        for (ChatMessage message : result) {
            loadFiles(message);
            fillRecipientAndChatType(message);
        }
        return result;
    }

    @Override
    public void fillRecipientAndChatType(ChatMessage message) {
        // Sets the message's "to" value from the chat name and its chat type from the chat's type
        // string. This is skipped when there is no chat id.
        if (message != null && message.getChatId() != null && chatRepository != null) {
            Chat chat = chatRepository.getChatById(message.getChatId());
            message.setTo(chat.getName());
            message.setChatType(ChatMessage.ChatType.fromString(chat.getType()));
        }
    }

    @Override
    public List<XFile> getFiles(long msgId) {
        // The file list is not ordered.
        return toXFileList(
                xFileQuery.forCurrentThread().setParameter(0, msgId).list()
        );
    }

    /**
     * Returns true only after the found message has been removed through deleteMessageAndEmptyChat.
     */
    @Override
    public boolean deleteMessageByLocalId(long localId) {
        ChatMessage message = findLocal(localId);

        if (message == null) {
            return false;
        }

        deleteMessageAndEmptyChat(message);

        return true;
    }

    /**
     * Removes the message with its files and then its chat, if that left the chat empty, before
     * publishing the deletion.
     */
    @Override
    public final void deleteMessageAndEmptyChat(ChatMessage message) {
        deleteMessageWithFiles(message);
        if (message.getChatId() != null && chatRepository != null) {
            // deleteChat gets the chat id whenever the message has one, and no count of remaining
            // messages is taken here.
            chatRepository.deleteChat(message.getChatId());
        }
        // The delete event is published after the row, the files and the chat have been handled.
        eventPublisher.notifyDeleted(message);
    }

    private void deleteMessageWithFiles(ChatMessage message) {
        // Files are reloaded from the database, because callers such as removeRange pass messages
        // converted without their files.
        loadFiles(message);
        List<XFile> files = message.getFiles();
        if (!files.isEmpty()) {
            for (XFile file : files) {
                // Both the encrypted upload copy and the local copy are removed from disk before
                // their rows. Null or empty paths are skipped.
                deleteLocalFile(file.getEncryptedUploadFile());
                deleteLocalFile(file.getLocalFile());
            }
            xFileDao.deleteInTx(toXFileEntityList(files));
            Logger2.debug2("DataManager", "Deleted " + files.size() + " files for " + message.getId());
        }

        // Deletion is by primary key, so only the message id from the converted entity matters
        // here.
        chatMessageDao.delete(toChatMessageEntity(message));
        if (message.getChatId() != null) {
            // Recomputed after every single delete, so the chat never points at a timestamp from a
            // message that no longer exists.
            refreshLastMessageTimestamp(message.getChatId());
        }
    }

    @Override
    public void removeByMediaType(ChatMessage.FileMediaType mediaType) {
        // leaves the first 9 matching files in place
        QueryBuilder<XFileEntity> xFilesToRemoveQueryBuilder = QueryBuilder.internalCreate(xFileDao)
                .offset(9)
                .limit(1000);
        xFilesToRemoveQueryBuilder.join(XFileEntityDao.Properties.messageId, ChatMessageEntity.class)
                .where(ChatMessageEntityDao.Properties.FileMediaType.eq(mediaType.getValue()));
        xFilesToRemoveQueryBuilder.where(
                XFileEntityDao.Properties.localFile.isNotNull(),
                XFileEntityDao.Properties.type.eq(XFile.FileType.ORIGINAL.getValue())
        );
        // Newest first, so the skipped 9 are the most recently stored. Example: with 15 matching
        // originals the 6 oldest lose their local copies.
        xFilesToRemoveQueryBuilder.orderDesc(XFileEntityDao.Properties.dateStored);

        List<XFileEntity> result = xFilesToRemoveQueryBuilder.build().list();
        Logger2.debug2("DataManager", "Retrieved " + result.size() + " " + mediaType + " local files to wipe");

        if (!result.isEmpty()) {
            // Rows are kept and only the local path and stored date are cleared, so the file
            // record survives without a local copy.
            for (XFileEntity entity : result) {
                deleteLocalFile(entity.getLocalFile());
                entity.setLocalFile(null);
                entity.setDateStored(null);
            }
            xFileDao.updateInTx(result);
        }
    }

    private static void deleteLocalFile(String localFile) {
        // Only regular files are deleted. Directories and missing paths are logged as warnings,
        // and the result of delete() is logged rather than checked.
        if (localFile != null && !localFile.isEmpty()) {
            File f = new File(localFile);
            if (f.isFile()) {
                Logger2.info2("DataManager", "Deleted file " + localFile + ": " + f.delete());
            } else {
                Logger2.warn("DataManager", "Not a file, won't delete: " + localFile);
            }
        }
    }

    private void loadFiles(ChatMessage message) {
        // Only stored FILE messages query for files. Other messages keep whatever file list they
        // already carry.
        if (message != null && message.getId() != null && message.getType() == ChatMessage.Type.FILE) {
            message.setFiles(getFiles(message.getId()));
        }
    }

    @Override
    public ChatMessage findByRemoteId(String remoteId) {
        // unique() returns null when nothing matches and fails when more than one row has the same
        // ArchiveId.
        return convertEntity(messageByIdQuery.forCurrentThread().setParameter(0, remoteId).unique());
    }

    @Override
    public ChatMessage findByKeys(String from, String messageId) {
        // Duplicates are tolerated here, and the first row returned wins.
        List<ChatMessageEntity> result = messageByRemoteIdQuery.forCurrentThread().setParameter(0, from).setParameter(1, messageId).list();
        ChatMessageEntity entity = result.isEmpty() ? null : result.get(0);
        return convertEntity(entity);
    }

    @Override
    public ChatMessage findLocal(long localId) {
        // Loads by primary key and returns null when no row has that id.
        return convertEntity(chatMessageDao.load(localId));
    }

    /**
     * Null passes through as null, and a found entity comes back with its files loaded.
     */
    private ChatMessage convertEntity(ChatMessageEntity msgEntity) {
        ChatMessage message = null;

        if (msgEntity != null) {
            message = toChatMessage(msgEntity);
            loadFiles(message);
        }

        return message;
    }

    @Override
    public void removeRange(long chatId, long serverTime) {
        // Rows with a null server time never satisfy the SQL "<=" test and survive. The lazy
        // iterator closes its cursor itself once the last row has been read.
        CloseableListIterator<ChatMessageEntity> entities = QueryBuilder.internalCreate(chatMessageDao)
                .where(ChatMessageEntityDao.Properties.ServerTime.le(serverTime),
                        ChatMessageEntityDao.Properties.ChatId.eq(chatId))
                .build().listLazy().listIteratorAutoClose();

        while (entities.hasNext()) {
            ChatMessageEntity entity = entities.next();
            ChatMessage message = toChatMessage(entity);
            // Each deletion also removes the message's files and refreshes the chat timestamp.
            deleteMessageWithFiles(message);
        }
        // This runs again after the loop so the timestamp is recomputed even when no row matched.
        refreshLastMessageTimestamp(chatId);
        this.dataNotification.notifyChatChanged(chatId);
        this.dataNotification.notifyUris(new Uri[]{DataNotification.getMessagesUri(), DataNotification.getChatListUri()});
        // The chat itself is handed to deleteChat after all messages up to serverTime are gone.
        chatRepository.deleteChat(chatId);
    }

    @Override
    public List<ChatMessage> getMessagesByKeys(String from, String user) {
        List<ChatMessage> messages = Collections.emptyList();
        // Returns the messages in the chat found for from that were not sent by user, are not
        // ROOM_STATUS and have a server time after the chat's last-seen timestamp. Without a chat
        // the result is an empty list.
        Chat chat = chatRepository.findChat(from);

        if (chat != null) {
            final Long chatSeenTimestamp = getOrInitLastSeenTimestamp(chat);

            messages = toChatMessageList(
                    QueryBuilder.internalCreate(chatMessageDao)
                            .where(
                                    ChatMessageEntityDao.Properties.ChatId.eq(chat.getId()),
                                    ChatMessageEntityDao.Properties.From.notEq(user),
                                    ChatMessageEntityDao.Properties.Type.notEq(ChatMessage.Type.ROOM_STATUS.getValue()),
                                    ChatMessageEntityDao.Properties.ServerTime.gt(chatSeenTimestamp)
                            )
                            .build()
                            .list()
            );
        }

        return messages;
    }

    @Override
    public ChatMessage findByRemoteKeys(String from, String user) {
        Chat chat = chatRepository.findChat(from);

        if (chat != null) {
            // The filter matches getMessagesByKeys. Because the order is newest first, taking the
            // last element yields the oldest unseen message by proper time. Example: proper times
            // 300, 200 and 100 return the 100 message.
            final Long chatSeenTimestamp = getOrInitLastSeenTimestamp(chat);

            List<ChatMessage> messages = toChatMessageList(
                    QueryBuilder.internalCreate(chatMessageDao)
                            .where(
                                    ChatMessageEntityDao.Properties.ChatId.eq(chat.getId()),
                                    ChatMessageEntityDao.Properties.From.notEq(user),
                                    ChatMessageEntityDao.Properties.Type.notEq(ChatMessage.Type.ROOM_STATUS.getValue()),
                                    ChatMessageEntityDao.Properties.ServerTime.gt(chatSeenTimestamp)
                            )
                            .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                            .build()
                            .list()
            );

            if (messages.size() > 0) {
                return messages.get(messages.size() - 1);
            }
        }

        return null;
    }

    @Override
    public int countByKeys(String from, String user) {
        // Counts the same rows as getMessagesByKeys. The ordering has no effect on the count, and
        // the count is narrowed to int.
        Chat chat = chatRepository.findChat(from);
        if (chat != null) {
            final Long chatSeenTimestamp = getOrInitLastSeenTimestamp(chat);
            return (int) QueryBuilder.internalCreate(chatMessageDao)
                    .where(
                            ChatMessageEntityDao.Properties.ChatId.eq(chat.getId()),
                            ChatMessageEntityDao.Properties.From.notEq(user),
                            ChatMessageEntityDao.Properties.Type.notEq(ChatMessage.Type.ROOM_STATUS.getValue()),
                            ChatMessageEntityDao.Properties.ServerTime.gt(chatSeenTimestamp)
                    )
                    .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                    .buildCount().count();
        }
        return 0;
    }

    @Override
    public List<ChatMessage> getByRecipient(String from) {
        // Returns only FAILED messages of the chat found for from, or an empty list when there is
        // no chat.
        Chat chat = chatRepository.findChat(from);
        if (chat != null) {
            return toChatMessageList(
                    QueryBuilder.internalCreate(chatMessageDao)
                            .where(
                                    ChatMessageEntityDao.Properties.ChatId.eq(chat.getId()),
                                    ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.FAILED.getValue())
                            )
                            .build()
                            .list()
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * A chat that was never seen gets 0 written through chatEntityDao directly, not through
     * chatRepository.saveChat, so every message with a positive server time counts as unseen.
     */
    private Long getOrInitLastSeenTimestamp(Chat chat) {
        Long chatSeenTimestamp = chat.getLastSeenMessageTimestamp();
        if (chatSeenTimestamp == null) {
            chatSeenTimestamp = 0L;
            chat.setLastSeenMessageTimestamp(chatSeenTimestamp);
            chatEntityDao.update(toChatEntity(chat));
        }
        return chatSeenTimestamp;
    }

    /**
     * Updates the stored row. Proper time is recomputed first so the row
     * and the chat timestamp agree, and the event follows the write.
     */
    @Override
    public void updateMessage(ChatMessage chatMessage) {
        applyProperTime(chatMessage);
        chatMessageDao.update(toChatMessageEntity(chatMessage));
        updateChatTimestampById(chatMessage.getChatId(), chatMessage, true);
        eventPublisher.notifyUpdated(chatMessage);
    }

    @Override
    public void updateMessages(List<ChatMessage> chatMessages) {
        // Chat timestamps are saved per message before the batch row write. The events are
        // published only after all rows have been written.
        for (ChatMessage message: chatMessages) {
            applyProperTime(message);
            updateChatTimestampById(message.getChatId(), message, true);
        }
        chatMessageDao.updateInTx(toChatMessageEntityList(chatMessages));
        for (ChatMessage message: chatMessages) {
            eventPublisher.notifyUpdated(message);
        }
    }

    /**
     * A server time of null or 0 falls back to the local time. Example: server 0 and local 1700
     * give 1700. When both are null the existing proper time is left unchanged.
     */
    private static void applyProperTime(ChatMessage chatMessage) {
        final Long time = chatMessage.getServerTime();
        if (time != null && time > 0) {
            chatMessage.setProperTime(time);
        } else {
            final Long date = chatMessage.getTime();
            if (date != null) {
                chatMessage.setProperTime(date);
            }
        }
    }

    private void adjustProperTime(ChatMessage message, Chat chat) {
        applyProperTime(message);

        long timestamp = chat.getLastMessageTimestamp();
        Long messageTimestamp = message.getProperTime();
        // Applies only to messages whose sender equals the session label. message.getFrom() must
        // not be null here. Example: the chat is at 1000 and an own message has 950, so it is
        // stored with 1001 and sorts last.
        if (messageTimestamp != null
                && message.getFrom().equals(userSession.getLabel())
                && timestamp > messageTimestamp) {
            // the chat already has a newer timestamp, so place the own message right after it
            Logger2.debug2("DataManager", "Chat last timestamp newer than the message being sent: " + timestamp + " > " + messageTimestamp);
            Logger2.debug2("DataManager", "Timestamp diff: " + (timestamp - messageTimestamp));
            message.setProperTime(timestamp + 1);
        }
    }

    @Override
    public PendingMessageInfo getPending(String messageId) {
        // Looks up the pending record by message id. unique() gives null when none exists and
        // fails on duplicates.
        return toPendingMessageInfo((PendingMessageInfoEntity) QueryBuilder.internalCreate(pendingMessageInfoDao)
                .where(PendingMessageInfoEntityDao.Properties.messageId.eq(messageId))
                .build().unique()
        );
    }

    @Override
    public void insertPending(PendingMessageInfo info) {
        // insertOrReplace returns the row id, which is copied back so deletePending can later be
        // called with it.
        info.setId(pendingMessageInfoDao.insertOrReplace(toPendingMessageInfoEntity(info)));
    }

    @Override
    public void deletePending(long id) {
        pendingMessageInfoDao.deleteByKey(id);
    }

    /**
     * DELIVERED messages whose chat id is not among the GROUP chat ids chatRepository reports.
     */
    @Override
    public List<ChatMessage> getDeliveredOutsideGroupChats() {
        return toChatMessageList(
                QueryBuilder.internalCreate(chatMessageDao)
                        .where(
                                ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.DELIVERED.getValue()),
                                ChatMessageEntityDao.Properties.ChatId.notIn(chatRepository.getGroupChatIds())
                        )
                        .build().list()
        );
    }

    @Override
    public void markDeliveryAcknowledged(List<ChatMessage> messages) {
        List<ChatMessage> updateList = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Only messages whose state actually changes are written. No events are published and
            // no chat timestamps are touched, unlike updateMessages.
            if (message.getState() != State.DELIVERY_ACKNOWLEDGED) {
                message.setState(State.DELIVERY_ACKNOWLEDGED);
                updateList.add(message);
            }
        }
        chatMessageDao.updateInTx(toChatMessageEntityList(updateList));
    }

    @Override
    public List<ChatMessage> getMessagesBefore(long chatId, int limit) {
        // Despite having no time bound, this returns the newest limit messages of the chat by
        // proper time, excluding ROOM_STATUS. refreshLastMessageTimestamp relies on it with limit
        // 1.
        return toChatMessageList(QueryBuilder.internalCreate(chatMessageDao).where(
                ChatMessageEntityDao.Properties.ChatId.eq(chatId),
                ChatMessageEntityDao.Properties.Type.notEq(ChatMessage.Type.ROOM_STATUS.getValue()))
                .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                .limit(limit)
                .build()
                .list()
        );
    }

    @Override
    public List<ChatMessage> getByThread(long chatId) {
        // Returns all messages of the chat without files and in no guaranteed order.
        return toChatMessageList(
                messagesByChatQuery.forCurrentThread().setParameter(0, chatId).list()
        );
    }

    @Override
    public List<ChatMessage> getPage(long chatId, int pageNum, int messagesPerPage) {
        // Pages are 1-based. Example: pageNum 3 with 20 per page gives offset 40, which is the
        // 41st to 60th newest messages.
        if (pageNum <= 0) {
            throw new IllegalArgumentException("Incorrect page number: " + pageNum + ". Minimum page number is 1.");
        }

        return toChatMessageList(QueryBuilder.internalCreate(chatMessageDao).where(
                ChatMessageEntityDao.Properties.ChatId.eq(chatId))
                .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                .offset((pageNum - 1) * messagesPerPage)
                .limit(messagesPerPage)
                .build()
                .list()
        );
    }

    @Override
    public List<ChatMessage> getMessagesWindow(long chatId, int offset, int limit) {
        // Same as getPage, but the caller passes the row offset directly.
        return toChatMessageList(QueryBuilder.internalCreate(chatMessageDao).where(
                ChatMessageEntityDao.Properties.ChatId.eq(chatId))
                .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                .offset(offset)
                .limit(limit)
                .build()
                .list()
        );
    }

    @Override
    public List<ChatMessage> getMessagesBetween(long chatId, long timestamp) {
        // Returns every message with proper time at or after the timestamp, newest first, with no
        // upper bound.
        return toChatMessageList(QueryBuilder.internalCreate(chatMessageDao).where(
                ChatMessageEntityDao.Properties.ChatId.eq(chatId),
                ChatMessageEntityDao.Properties.ProperTime.ge(timestamp))
                .orderDesc(ChatMessageEntityDao.Properties.ProperTime)
                .build()
                .list()
        );
    }

    @Override
    @Nonnull
    public XFile saveFile(XFile xFile) {
        XFileEntity entity = toXFileEntity(xFile);
        // save inserts when the entity has no key and updates otherwise. Every field is then
        // copied back, so the caller's object carries the generated id and any values set during
        // the write.
        xFileDao.save(entity);

        xFile.setId(entity.getId());
        xFile.setLocalFile(entity.getLocalFile());
        xFile.setChunkSize(entity.getChunkSize());
        xFile.setDateStored(entity.getDateStored());
        xFile.setEncryptedUploadFile(entity.getEncryptedUploadFile());
        xFile.setEncryptedUploadFileIv(entity.getEncryptedUploadFileIv());
        xFile.setEncryptedUploadFileMac(entity.getEncryptedUploadFileMac());
        xFile.setMessageId(entity.getMessageId());
        xFile.setMimeType(entity.getMimeType());
        xFile.setTotalSizeDecrypted(entity.getTotalSizeDecrypted());
        xFile.setTotalSizeEncrypted(entity.getTotalSizeEncrypted());
        xFile.setMimeTypeEncryptedDataId(entity.getMimeTypeEncryptedDataId());
        xFile.setKeyblockId(entity.getKeyblockId());
        xFile.setType(entity.getType());
        xFile.setReferenceId(entity.getReferenceId());
        xFile.setUploadedChunks(entity.getUploadedChunks());
        xFile.setUploadUrl(entity.getUploadUrl());
        xFile.setFileId(entity.getFileId());
        xFile.setStoreId(entity.getStoreId());

        return xFile;
    }

    @Override
    public void resetUnfinishedToRetry() {
        // Messages left IN_PROGRESS or UPLOADING are moved to RETRY. getAll later picks the FILE
        // ones up again. The entities are updated directly, with no events and no timestamp
        // changes.
        List<ChatMessageEntity> result = QueryBuilder.internalCreate(chatMessageDao)
                .whereOr(ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.IN_PROGRESS.getValue()),
                        ChatMessageEntityDao.Properties.State.eq(ChatMessage.State.UPLOADING.getValue())).build().list();
        for (ChatMessageEntity e: result) {
            e.setState(ChatMessage.State.RETRY);
        }
        chatMessageDao.updateInTx(result);
    }
}
