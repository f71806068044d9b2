/*
 * Serves chat data to the UI as Rx streams, reading from the message and chat stores and turning
 * each ChatMessage into a ChatMessageItem. Pages, windows, single messages and live change events
 * all pass through observeEnrichedMessage. It wraps the message with its chat name, then fills in
 * the sender name, parsed links, attached files and emotion, in that order, on the same item. Most
 * store calls are wrapped in defer or fromCallable, so no store work happens until subscription
 * and thrown exceptions reach onError. It also handles drafts, deletion, link previews backed by a
 * shared cache, avatar downloads into a share cache, and dismissal of failed-send notifications.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.MessageDraft;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.LinkParser;
import com.meltarix.portal.mobilemessenger.library.avatar.PreviewCache;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.image2.ImageDependencies;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import rx.Completable;
import rx.Observable;
import rx.Single;

public final class ChatPresenter implements ChatRepository {

    final ChatGateway chatStore;

    final ChatMessageStore messageStore;

    final PreviewCache linkCache;

    final DisplayNameResolver senderResolver;

    final LinkParser linkParser;

    final ChatMessageSender messageSender;

    final MessageChangeNotifier chatEvents;

    /**
     * Fallback author name handed to the resolver when a sender cannot be named; it is read from
     * resources once, in the constructor.
     */
    final String unknownChatName;

    /**
     * Used only to ask which activities can handle the speech recognition intent.
     */
    private final PackageManager packageManager;

    final RealEmotionManager realEmotionRepository;

    final ImageDependencies imageStorage;

    private final ChatNotificationManager notificationManager;

    public ChatPresenter(final Context context, final PackageManager packageManager, final PreviewCache linkCache, final ChatMessageStore messageStore,
            final ChatGateway chatStore, final DisplayNameResolver senderResolver, final LinkParser linkParser, final ChatMessageSender messageSender,
            final RealEmotionManager realEmotionRepository, final MessageChangeNotifier events, final ImageDependencies imageStorage,
            final ChatNotificationManager notificationManager) {
        this.packageManager = packageManager;
        this.linkCache = linkCache;
        this.messageStore = messageStore;
        this.chatStore = chatStore;
        this.senderResolver = senderResolver;
        this.linkParser = linkParser;
        this.messageSender = messageSender;
        this.realEmotionRepository = realEmotionRepository;
        chatEvents = events;
        this.imageStorage = imageStorage;
        // The Context is used only here, so the presenter keeps the resolved string and not the
        // Context itself.
        unknownChatName = context.getString(R.string.msg_chat_unknown);
        this.notificationManager = notificationManager;
    }

    /**
     * Returns true when at least one installed activity resolves ACTION_RECOGNIZE_SPEECH; an empty
     * query result gives false. The query runs on the calling thread every time.
     */
    @Override
    public boolean isSyncEnabled() {
        final Intent speechServiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(speechServiceIntent, 0);
        return !activities.isEmpty();
    }

    /**
     * fromCallable runs the cache lookup and any network parse on subscription, and a parser
     * exception reaches the subscriber as onError.
     */
    @Override
    public Observable<OGParseResult> observeLinkPreview(final String url) {
        return Observable.fromCallable(() -> getLinkPreview(url));
    }

    /**
     * Reads and writes linkCache.previews keyed by the exact URL string; a fresh parse overwrites
     * the stale entry, so a complete result is reused by later calls.
     */
    private OGParseResult getLinkPreview(final String url) throws Exception {
        // parse again when nothing is cached or the cached result has neither value set
        OGParseResult result = linkCache.previews.get(url);
        if (result == null || result.metadata == null
                || (result.metadata.basic.title == null && (result.metadata.optional == null || result.metadata.optional.description == null))) {
            result = linkCache.parser.parse(url);
            linkCache.previews.put(url, result);
        }
        return result;
    }

    /**
     * Loads one page of the chat through getPage(offset, limit), enriches each message and
     * collects them into one list. loadMessageWrapper drops messages whose chat cannot be found,
     * so the list can hold fewer than desiredLimit items. defer makes each subscription query the
     * store afresh.
     */
    @Override
    public Observable<List<ChatMessageItem>> observeChatItemsPage(final long lastChatId, final int desiredOffset, final int desiredLimit) {
        return Observable.defer(() -> loadChatMessages(lastChatId, desiredOffset, desiredLimit)).flatMap(this::observeEnrichedMessage).toList();
    }

    private Observable<ChatMessage> loadChatMessages(final long chatId, final int desiredOffset, final int desiredLimit) {
        final List<ChatMessage> page = messageStore.getPage(chatId, desiredOffset, desiredLimit);
        return Observable.from(page);
    }

    /**
     * Same pipeline as observeChatItemsPage, but it asks the store for a window of 20 messages
     * relative to lastId; 20 is the only window size used here.
     */
    @Override
    public Observable<List<ChatMessageItem>> observeChatItems(final long chatId, final int lastId) {
        return Observable.defer(() -> loadMessagesRange(chatId, lastId, 20)).flatMap(this::observeEnrichedMessage).toList();
    }

    private Observable<ChatMessage> loadMessagesRange(final long chatId, final int lastId, final int range) {
        final List<ChatMessage> messages = messageStore.getMessagesWindow(chatId, lastId, range);
        return Observable.from(messages);
    }

    /**
     * Emits one enriched item per message that getMessagesBetween returns for the id, so zero or
     * several items can come before completion.
     */
    @Override
    public Observable<ChatMessageItem> observeChatItem(final long chatId, final long messageId) {
        return Observable.defer(() -> loadMessage(chatId, messageId)).flatMap(this::observeEnrichedMessage);
    }

    private Observable<ChatMessage> loadMessage(final long chatId, final long messageId) {
        final List<ChatMessage> messages = messageStore.getMessagesBetween(chatId, messageId);
        return Observable.from(messages);
    }

    /**
     * Shared enrichment step for every read path and for chat updates. The doOnNext steps mutate
     * the same ChatMessageItem in sequence before it is emitted, so subscribers see a fully filled
     * item. A message without a known chat yields an empty stream, and none of the steps run.
     */
    Observable<ChatMessageItem> observeEnrichedMessage(final ChatMessage chatMsg) {
        return Observable.defer(() -> loadMessageWrapper(chatMsg)).doOnNext(this::resolveSender).doOnNext(this::parseLinks).doOnNext(this::loadFiles)
                .doOnNext(this::loadRealEmotion);
    }

    /**
     * Needs both a non-null chat id and a stored chat for it; otherwise the message is skipped
     * without error. For example, a message with chat id 7 where getChatById(7) returns null
     * produces no item.
     */
    private Observable<ChatMessageItem> loadMessageWrapper(final ChatMessage chatMsg) {
        if (chatMsg.getChatId() != null) {
            final Chat chat = chatStore.getChatById(chatMsg.getChatId());
            if (chat != null) {
                final ChatMessageItem msgWrapper = new ChatMessageItem(chatMsg);
                msgWrapper.chatName = chat.getName();
                return Observable.just(msgWrapper);
            }
            return Observable.empty();
        } else {
            return Observable.empty();
        }
    }

    /**
     * Falls back to unknownChatName when the resolver cannot name the sender.
     */
    private void resolveSender(final ChatMessageItem messageWrapper) {
        messageWrapper.authorName = senderResolver.getName(messageWrapper.message.getFrom(), unknownChatName);
    }

    /**
     * Only TEXT messages with non-null text are scanned; for other messages the links list is left
     * as it was. Each URL_PATTERN match must also pass URL_FILTER before it becomes a link.
     * Clearing before addAll replaces earlier results, so enriching the same item twice does not
     * duplicate links.
     */
    private void parseLinks(final ChatMessageItem messageWrapper) {
        if (messageWrapper.message.getType() == ChatMessage.Type.TEXT) {
            final String text = messageWrapper.message.getMessage();
            if (text != null) {
                final List links = new ArrayList<>();
                final Matcher matcher = LinkParser.URL_PATTERN.matcher(text);
                while (matcher.find()) {
                    if (LinkParser.URL_FILTER.acceptMatch(text, matcher.start(), matcher.end())) {
                        links.add(linkParser.createLink(matcher.group(0)));
                    }
                }
                messageWrapper.links.clear();
                messageWrapper.links.addAll(links);
            }
        }
    }

    /**
     * Attaches the files to the underlying ChatMessage, not to the wrapper, looking them up by the
     * message id; non-FILE messages keep whatever files they already had.
     */
    private void loadFiles(final ChatMessageItem messageWrapper) {
        final ChatMessage chatMsg = messageWrapper.message;
        if (chatMsg.getType() == ChatMessage.Type.FILE) {
            final List<XFile> files = messageStore.getFiles(chatMsg.getId());
            chatMsg.setFiles(files);
        }
    }

    /**
     * Looks up the emotion using the element id as its name; when the message has no element id,
     * the item's emotion field is left unchanged.
     */
    private void loadRealEmotion(final ChatMessageItem messageWrapper) {
        final String emotionId = messageWrapper.message.getRealEmotionElementId();
        if (emotionId != null) {
            messageWrapper.emotion = realEmotionRepository.realEmotionStore.findByName(emotionId);
        }
    }

    private Chat getChatById(final long localId) throws Exception {
        return chatStore.getChatById(localId);
    }

    /**
     * The chat lookup, like the other fromCallable wrappers below, runs only on subscription and
     * emits what the store returns for that id.
     */
    @Override
    public Observable<Chat> observeChat(final long localId) {
        return Observable.fromCallable(() -> getChatById(localId));
    }

    private Chat getChatByJid(final String jid) throws Exception {
        return chatStore.findChat(jid);
    }

    @Override
    public Observable<Chat> observeChatByJid(final String chatJid) {
        return Observable.fromCallable(() -> getChatByJid(chatJid));
    }

    private List<XFile> getChatFiles(final long localId) throws Exception {
        return messageStore.getFiles(localId);
    }

    /**
     * Uses the store's getFiles lookup, keyed here by the chat's local id.
     */
    @Override
    public Observable<List<XFile>> observeAttachments(final long chatLocalId) {
        return Observable.fromCallable(() -> getChatFiles(chatLocalId));
    }

    private Boolean deleteLocalMessage(final long localId) throws Exception {
        return messageStore.deleteMessageByLocalId(localId);
    }

    /**
     * Emits the store's Boolean result of deleting the message by local id, then completes.
     */
    @Override
    public Observable<Boolean> deleteMessage(final long localId) {
        return Observable.fromCallable(() -> deleteLocalMessage(localId));
    }

    /**
     * Delegates to ChatMessageSender; nothing is written here directly, and the returned
     * Completable carries the sender's outcome.
     */
    @Override
    public Completable saveChatMessage(final String ownerJid, final ChatMessage message) {
        return messageSender.sendMessage(ownerJid, message);
    }

    private void storeDraft(final long internalChatId, final String text) {
        chatStore.saveDraft(internalChatId, text);
    }

    @Override
    public Completable saveDraft(final long localId, final String text) {
        // The text is saved as the chat's draft.
        return Completable.fromAction(() -> storeDraft(localId, text));
    }

    private MessageDraft loadDraft(final long chatId) throws Exception {
        return chatStore.getDraft(chatId);
    }

    /**
     * Reads the chat's draft lazily on subscription; this is the value that saveDraft writes.
     */
    @Override
    public Single<MessageDraft> getDraft(final long internalChatId) {
        return Single.fromCallable(() -> loadDraft(internalChatId));
    }

    private Observable<RealEmotion> getRealEmotions() {
        final List<RealEmotion> emotions = realEmotionRepository.realEmotionStore.getAll();
        return Observable.from(emotions);
    }

    /**
     * defer re-reads the full emotion list from the store on every subscription and emits each
     * emotion on its own.
     */
    @Override
    public Observable<RealEmotion> observeEmotions() {
        return Observable.defer(this::getRealEmotions);
    }

    /**
     * Turns every message change event into a ChatUpdate carrying the enriched message.
     * onBackpressureBuffer keeps events that arrive while a slow consumer lags behind, and
     * concatMap enriches one event at a time, so updates come out in event order. Events whose
     * message has no known chat produce no update.
     */
    @Override
    public Observable<ChatUpdate> observeChatUpdates() {
        return chatEvents.changes.onBackpressureBuffer().concatMap(this::observeChatUpdates);
    }

    Observable<ChatUpdate> observeChatUpdates(final MessageChangeNotifier.MessageChangedEvent event) {
        return observeEnrichedMessage(event.message).map(it -> toChatUpdate(event, it));
    }

    /**
     * Pairs the enriched item with the event's change value.
     */
    private static ChatUpdate toChatUpdate(final MessageChangeNotifier.MessageChangedEvent event, final ChatMessageItem item) {
        return new ChatUpdate(item, event.change);
    }

    /**
     * Downloads on subscription and emits the Uri of the cached copy; download or save failures
     * arrive as onError.
     */
    @Override
    public Single<Uri> loadAvatarUri(final String url) {
        return Single.fromCallable(() -> downloadAndCacheImage(url));
    }

    /**
     * The cache name is the decimal hashCode of the URL, so loading the same URL again uses the
     * same name; a URL whose hashCode is -12345 is saved as "-12345".
     */
    private Uri downloadAndCacheImage(final String url) throws Exception {
        final InputStream in = imageStorage.downloader.fetch(Uri.parse(url));
        return imageStorage.dataSource.saveToShareCache(in, String.valueOf(url.hashCode()));
    }

    /**
     * Runs only dismissFailedNotifications for the partner JID; the returned Completable does no
     * other work.
     */
    @Override
    public Completable deleteChat(final String chatPartnerJid) {
        return Completable.fromAction(() -> dismissFailedNotifications(chatPartnerJid));
    }

    /**
     * Cancels the failed-send notification only when countUnreadChats reports zero for the JID;
     * any other count, such as 2, leaves the notification in place.
     */
    private void dismissFailedNotifications(final String jid) {
        Logger2.debug("ChatPresenter", "trying to dismiss failed notifications for " + jid);
        final int chatLeftover = chatStore.countUnreadChats(jid);
        if (chatLeftover == 0) {
            Logger2.debug("ChatPresenter", "dismissing notifs");
            notificationManager.cancelFailedNotification(jid);
        }
    }

}
