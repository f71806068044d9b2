/*
 * Builds chat list items by reading a chat from the chat gateway and filling in its title, unread
 * count, flags, up to three recent messages with sender names, and an avatar path for one-to-one
 * chats. Paged and single lookups build items on subscription through createDetails.
 * observeChatUpdates rebuilds items on demand from chat-id, chat-name and message-change
 * notification streams through chatDetailsMapper. Leaving a chat first leaves a group room if the
 * account is a member, then clears the chat's history. Failures that carry the NO_RESPONSE error
 * type are swallowed.
 */
package com.meltarix.portal.mobilemessenger.library.domain.chatlist;

import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public final class ChatRepositoryImpl implements ChatRepository {
    final ChatGateway chatStore;
    private final DisplayNameResolver nameLookup;
    private final ChatDisplayProvider chatMetadataStore;
    private final UserPreferences accountProvider;
    private final UserDataStore profileStore;
    final ChatMessageStore messageStore;
    private final ServiceConnection serviceLocator;
    final PlaybackListener connectionMonitor;
    private final DataNotification notifications;
    private final MessageChangeNotifier messageEvents;

    /**
     * Turns a chat id from an update stream into a list item. An id with no stored chat yields
     * ChatListItem.forDeletedChat rather than null, so the merged stream never emits null. Found
     * chats are filled in the same order as populateDetails.
     */
    private final Func1<Long, ChatListItem> chatDetailsMapper = chatId -> {
        final Chat chat = ChatRepositoryImpl.this.chatStore.getChatById(chatId);
        if (chat == null) {
            return ChatListItem.forDeletedChat(chatId);
        } else {
            final ChatListItem details = ChatListItem.of(chat);
            ChatRepositoryImpl.this.fillChatInfo(details);
            ChatRepositoryImpl.this.fillRecentMessages(details);
            ChatRepositoryImpl.this.resolveUserName(details);
            return details;
        }
    };

    @Inject
    public ChatRepositoryImpl(final ChatGateway chatStore,
                              final DisplayNameResolver nameLookup,
                              final ChatDisplayProvider chatMetadataStore,
                              final UserPreferences accountProvider,
                              final UserDataStore profileStore,
                              final ChatMessageStore messageStore,
                              final PlaybackListener connectionMonitor,
                              final DataNotification notifications,
                              final MessageChangeNotifier messageEvents,
                              final ServiceConnection serviceLocator) {
        this.chatStore = chatStore;
        this.nameLookup = nameLookup;
        this.chatMetadataStore = chatMetadataStore;
        this.accountProvider = accountProvider;
        this.profileStore = profileStore;
        this.messageStore = messageStore;
        this.connectionMonitor = connectionMonitor;
        this.notifications = notifications;
        this.messageEvents = messageEvents;
        this.serviceLocator = serviceLocator;
    }

    /**
     * Only one-to-one chats get the user's avatar path, and it is stored in the image field.
     */
    void resolveUserName(final ChatListItem details) {
        if (ChatMessage.ChatType.USER.getString().equals(details.chat.getType())) {
            details.image = this.profileStore.getUserAvatarPath(details.chat.getName());
        }
    }

    /**
     * True only while the rating prompt is due and the store has no unread chats.
     */
    private Boolean checkConnected() throws Exception {
        return this.connectionMonitor.isPromptDue() && !this.chatStore.hasUnreadChats();
    }

    @Override
    public Single<Boolean> isConnected() {
        // fromCallable defers both store reads until subscription, and any exception they throw
        // becomes an error signal of the Single.
        return Single.fromCallable(this::checkConnected);
    }

    /**
     * Population runs in doOnNext, so the store reads happen on the subscribing thread each time
     * the Observable is subscribed, not when this method is called.
     */
    Observable<ChatListItem> createDetails(Chat chat) {
        return Observable.just(ChatListItem.of(chat))
                .doOnNext(this::populateDetails);
    }

    private void populateDetails(ChatListItem details) {
        fillChatInfo(details);
        fillRecentMessages(details);
        resolveUserName(details);
    }

    void fillChatInfo(final ChatListItem details) {
        details.title = this.chatMetadataStore.describeChatSync(details.chat.getName());
        // Unread messages are counted per chat name and the current account label, so a change of
        // account label changes the count for the same chat.
        details.unreadCount = this.chatStore.countMessages(details.chat.getName(), this.accountProvider.getLabel());
        // Group chats are never flagged as trusted. Every other type asks the profile store using
        // the chat name as the user key.
        if ("GROUP".equals(details.chat.getType())) {
            details.trustedUser = false;
        } else {
            details.trustedUser = profileStore.isFlagged(details.chat.getName());
        }
        // findProfile may return null. profileActive then depends entirely on how
        // Profile.isInactive treats null.
        details.profileActive = !Profile.isInactive(profileStore.findProfile(details.chat.getName()));
    }

    void fillRecentMessages(final ChatListItem details) {
        // The limit of 3 matches the maxResults passed to isNewMessageForChat, so update events
        // only fire for messages that can appear in this preview.
        final List<ChatMessage> recentMessages = this.messageStore.getMessagesBefore(details.chat.getId(), 3);
        // The list is copied into a new ArrayList, so later edits to the item's list don't write
        // back into the store's list.
        details.lastMessages = new ArrayList<>(recentMessages);
        for (final ChatMessage message : recentMessages) {
            // Each sender's display name is stored in extras keyed by sender. Two messages from
            // the same sender write the same key once more, so extras holds at most three entries.
            String name = this.nameLookup.getName(message.getFrom(), null);
            details.extras.put(message.getFrom(), name);
        }
    }

    @Override
    public Single<List<ChatListItem>> getChats(final int page) {
        // defer re-reads the page on every subscription. Pages are fixed at 20 chats, and
        // soft-deleted chats are dropped after loading, so a page can hold fewer than 20 items. An
        // empty page gives an empty list, not an error.
        return Observable.defer(() -> loadChatPage(page, 20))
                .filter(ChatRepositoryImpl::isNotDeleted)
                .flatMap(this::createDetails)
                .toList()
                .toSingle();
    }

    private Observable<Chat> loadChatPage(int page, int pageSize) {
        return Observable.from(this.chatStore.getChatPage(page, pageSize));
    }

    private static Boolean isNotDeleted(final Chat chat) {
        return !chat.isDeleted();
    }

    @Override
    public Single<ChatListItem> getChat(long chatId) {
        // A missing chat is not an error here. toDetailsSingle turns it into a Single that emits
        // null, so callers must check the item.
        return Single.fromCallable(() -> loadChat(chatId))
                .flatMap(this::toDetailsSingle);
    }

    private Chat loadChat(long id) throws Exception {
        return chatStore.getChatById(id);
    }

    private Single toDetailsSingle(Chat chat) {
        if (chat != null) {
            // createDetails emits exactly one item, so toSingle neither errors on emptiness nor on
            // extra items.
            return createDetails(chat).toSingle();
        } else {
            return Single.just(null);
        }
    }

    @Override
    public Completable leaveChat(final String chatName, final String chatType) {
        Completable leaveOperation;
        // Only the "GROUP" type touches the room manager. Every other type goes straight to the
        // history step.
        if (!"GROUP".equals(chatType)) {
            leaveOperation = Completable.complete();
        } else {
            leaveOperation = serviceLocator.getService(RoomManager.class)
                    .doOnSuccess(roomManager -> leaveRoomIfMember(chatName, roomManager))
                    .toCompletable();
        }
        // getService for the history manager is called when leaveChat runs, but its Single is only
        // subscribed after the room step completes. An error from either step that isChatNotFound
        // accepts ends the Completable normally.
        return leaveOperation.andThen(serviceLocator.getService(HistoryManager.class)
                .doOnSuccess(historyManager -> removeChatFiles(chatName, historyManager)))
                .toCompletable()
                .onErrorComplete(ChatRepositoryImpl::isChatNotFound);
    }

    private void removeChatFiles(String chatName, HistoryManager historyManager) {
        // Names that Chat.isJid accepts are passed to the history service. Any other name removes
        // the stored chats for that name.
        if (Chat.isJid(chatName)) {
            try {
                historyManager.service.setUserId(chatName);
            } catch (MessengerException ex) {
                // Exceptions.propagate wraps the checked exception in a RuntimeException.
                // isChatNotFound unwraps one level to recover its error type.
                throw Exceptions.propagate(ex);
            }
        } else {
            chatStore.removeChatsOf(chatName);
        }
    }

    @Override
    public void setChatDeleted(final String chatName, final boolean isDeleted) {
        // An unknown name is ignored silently. A found chat keeps its row and only has its deleted
        // flag changed and saved, which getChats then filters on.
        Chat chat = chatStore.findChat(chatName);
        if(chat != null){
            chat.setDeleted(isDeleted);
            chatStore.saveChat(chat);
        }
    }

    @Override
    public Observable<ChatListItem> observeChatUpdates() {

        // Chat-id notifications are merged with text notifications resolved to chats by name.
        // Names with no stored chat are dropped before they reach the mapper. onBackpressureBuffer
        // sits ahead of the mapper, whose gateway and store reads are synchronous, so bursts are
        // buffered rather than failing.
        Observable<ChatListItem> chatIds =
                notifications.chatIdSubject
                .mergeWith(notifications.textSubject
                        .map(chatStore::findChat)
                        .filter(ChatRepositoryImpl::hasChat)
                        .map(Chat::getId))
                .onBackpressureBuffer()
                .map(chatDetailsMapper);

        // distinct drops any event equal to one already seen during this subscription, by the
        // event's equals. The filter then keeps only events that can change a chat's preview.
        Observable<ChatListItem> messageIds =
                messageEvents.changes
                        .distinct()
                        .onBackpressureBuffer()
                        .filter(event -> isNewMessageForChat(3, event))
                        .map(ChatRepositoryImpl::getMessageChatId)
                        .map(chatDetailsMapper);

        // Both sources are merged without ordering between them, so one chat may be emitted twice
        // for a single change.
        return Observable.merge(chatIds, messageIds);
    }

    private static Boolean hasChat(final Chat chat) {
        return chat != null;
    }

    private Boolean isNewMessageForChat(final int maxResults,
                                        final MessageChangeNotifier.MessageChangedEvent event) {
        // Deletions always pass because the deleted message can no longer be found among the
        // latest ones. event.message must still be set, since getMessageChatId reads its chat id.
        if (event.change == MessageChangeNotifier.MessageChange.MESSAGE_DELETED) {
            return Boolean.TRUE;
        } else {
            // For other changes, the event passes only if its message is among the chat's latest
            // maxResults messages. For example, with maxResults 3, an edit to the fifth-newest
            // message is dropped.
            return this.messageStore
                    .getLatest(event.message.getChatId(), maxResults)
                    .contains(event.message);
        }
    }

    private static Long getMessageChatId(final MessageChangeNotifier.MessageChangedEvent event) {
        return event.message.getChatId();
    }

    private void leaveRoomIfMember(String roomJid, RoomManager roomManager) {
        try {
            // Membership is checked against the current account label, so leaving a room the
            // account has already left is a no-op. An IOException is wrapped and surfaces as an
            // error of the leave Completable.
            if (roomManager.isMember(roomJid, accountProvider.getLabel())) {
                roomManager.leaveRoom(roomJid);
            }
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    static boolean isChatNotFound(final Throwable e) {
        // Only one level is unwrapped, which matches the Exceptions.propagate wrapping above. A
        // RuntimeException with no cause unwraps to null and yields false.
        final Throwable unwrapped = e instanceof RuntimeException ? e.getCause() : e;
        if (unwrapped instanceof MessengerException) {
            final int errorType = ((MessengerException) unwrapped).errorType;
            return errorType == MessengerException.ErrorType.NO_RESPONSE;
        } else {
            return false;
        }
    }
}
