/*
 * Connects a chat screen's ChatView to repositories, stores and bound services through RxJava 1
 * streams. Outgoing text goes through dispatchMessage to a MessageSender from serviceLocator, or
 * through invitationService when the recipient name is not a JID. A failed send is marked RETRY in
 * messageStore, and retryMessage later resends it by the same routes or by a file upload. Work
 * mostly runs on Schedulers.io(), and results move to the main thread before they touch the view.
 * Most subscriptions go into one CompositeSubscription that detachView clears. typingSubject is
 * shared state: onTypingInput feeds it, observeChatStatus refreshes the title from it, and
 * observeTyping reads its latest value as the recipient.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import android.net.Uri;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.android.lib.util.Optional;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.MessageDraft;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.TypingIndication;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomManager;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.FileLookup;
import com.meltarix.portal.mobilemessenger.library.avatar.ObservableThrottleKt;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.chat.BuddyPresenceSource;
import com.meltarix.portal.mobilemessenger.library.chat.CameraInfo;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.chat.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.chat.TypingIndicationService;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.model.MessageException;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationIdFactory;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.view.ChatView;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/*
 * Presenter of the chat screen: sends and retries messages and observes chat state.
 */
@SuppressWarnings({"checkstyle:ClassFanOutComplexity", "PMD.TooManyMethods", "PMD.GodClass", "PMD.ExcessiveImports"})
public class ChatPresenter extends MvpBasePresenter<ChatView> {
    // Tag passed to every Logger2 call in this class.
    static final String LOG_TAG = "b";

    private final ChatRepository chatRepository;
    // Read only by updateConnectionView, for the camera count and a platform-level check.
    private final CameraInfo connectivity;
    private final DataNotification notification;
    public final ServiceConnection appContextHolder;
    // Holds the subscriptions that must end when the view detaches. detachView calls clear rather
    // than unsubscribe, so the composite stays usable and a later attach can add new work to it.
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final ChatDisplayProvider userRepository;
    private BuddyPresenceSource presenceSource;
    private TypingIndicationService typingSource;
    // Carries JIDs pushed by onTypingInput. observeChatStatus turns each one into a fresh chat
    // title, and observeTyping pairs typing states with the latest one. Being a PublishSubject, it
    // drops values emitted before anyone subscribes.
    private PublishSubject<String> typingSubject;
    private final TimeSource sessionManager;
    private final ChatMessageSender invitationService;
    // Seconds of silence after the last text change before observeTyping emits PAUSED.
    private final int throttleSeconds;
    // Scheduler for the typing throttle timer. The injected constructor supplies
    // Schedulers.computation(), and the private constructor accepts any scheduler.
    private final Scheduler throttleScheduler;
    private final ChatMessageStore messageStore;
    private final UserPreferences settings;
    private final UserDataStore userDatabase;
    private final SyncManager preferences;
    private final ConnectionHelper sendTracker;

    public ServiceBinder serviceLocator;
    // Set by observeChat and kept outside the composite, so detachView's clear does not end it;
    // stopObservingChat does. Calling observeChat again overwrites this reference without
    // unsubscribing the earlier stream.
    public Subscription chatSubscription;
    // Set by observeMessageChanges and also added to the composite, so detachView ends it as well.
    public Subscription messageObserver;
    // Set by startObserving and kept outside the composite, so detachView's clear leaves it
    // subscribed.
    public Subscription dataSubscription;
    public boolean initialized;
    // Id of the video the user last asked to open while it downloads. onVideoDownloaded opens a
    // finished download only if its id still matches, then resets this to -1. It starts at 0 until
    // showVideo sets it.
    private long currentVideoId;

    // Overrides the base getView so that every caller gets the strict check in getAttachedView:
    // calling it while detached throws IllegalStateException instead of returning null.
    @Override
    public final ChatView getView() {
        return this.getAttachedView();
    }

    // Full constructor, which also takes the throttle scheduler. Its parameter order differs from
    // the injected constructor, where invitationService and messageStore come before
    // sessionManager, so the delegating call must map the arguments by name.
    @SuppressWarnings("squid:S00107")
    private ChatPresenter(
            final ChatRepository chatRepository,
            final CameraInfo connectivity,
            final DataNotification notification,
            final ServiceConnection appContextHolder,
            final ChatDisplayProvider userRepository,
            final BuddyPresenceSource presenceSource,
            final TypingIndicationService typingSource,
            final TimeSource sessionManager,
            final ChatMessageSender invitationService,
            final ChatMessageStore messageStore,
            final UserPreferences settings,
            final UserDataStore userDatabase,
            final SyncManager preferences,
            final ConnectionHelper sendTracker,
            final Scheduler throttleScheduler) {
        this.chatRepository = chatRepository;
        this.connectivity = connectivity;
        this.notification = notification;
        this.appContextHolder = appContextHolder;
        this.userRepository = userRepository;
        this.presenceSource = presenceSource;
        this.typingSource = typingSource;
        this.sessionManager = sessionManager;
        this.invitationService = invitationService;
        this.messageStore = messageStore;
        this.settings = settings;
        this.userDatabase = userDatabase;
        this.preferences = preferences;
        this.sendTracker = sendTracker;

        // Fixed at three seconds, so a user who stops typing is reported as PAUSED three seconds
        // after the last change.
        this.throttleSeconds = 3;
        this.throttleScheduler = throttleScheduler;
        // Created per presenter instance, so typing JIDs never cross between two chat screens.
        this.typingSubject = PublishSubject.create();
    }

    // Constructor used by dependency injection. It delegates to the private constructor with
    // Schedulers.computation() as the throttle scheduler.
    @SuppressWarnings("checkstyle:ParameterNumber")
    @Inject
    public ChatPresenter(
            final ChatRepository chatRepository,
            final CameraInfo connectivity,
            final DataNotification notification,
            final ServiceConnection appContextHolder,
            final ChatDisplayProvider userRepository,
            final BuddyPresenceSource presenceSource,
            final TypingIndicationService typingSource,
            final ChatMessageSender invitationService,
            final ChatMessageStore messageStore,
            final TimeSource sessionManager,
            final UserPreferences settings,
            final UserDataStore userDatabase,
            final SyncManager preferences,
            final ConnectionHelper sendTracker) {

        this(
            chatRepository,
            connectivity,
            notification,
            appContextHolder,
            userRepository,
            presenceSource,
            typingSource,
            sessionManager,
            invitationService,
            messageStore,
            settings,
            userDatabase,
            preferences,
            sendTracker,
            Schedulers.computation()
        );
    }

    /**
     * Starts observing Real Emotions changes, connects the service and starts a contact sync if required.
     */
    public final void startObserving() {
        // Each emission of chatListSubject reloads the whole emotions list. toList emits only once
        // observeEmotions completes, and onBackpressureLatest drops stale reloads when the main
        // thread lags. This subscription lives in dataSubscription, not in the composite.
        this.dataSubscription = this.notification.chatListSubject.asObservable()
                .flatMap(this::loadAllChats)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showChats,
                        ChatPresenter::onRealEmotionsError);

        // The view must already be attached, or getView throws here. The connection receives the
        // application context rather than the host itself.
        this.appContextHolder.connect(this.getView().getHostContext().getApplicationContext());

        // The sync runs only when settings report that a contacts sync is still required. The
        // false argument is passed through unchanged to syncContactsAndHistory.
        if (this.settings.isContactsSyncRequired()) {
            this.preferences.syncContactsAndHistory(false);
        }
    }

    // Subscribes a send on the io scheduler without moving back to the main thread, so both
    // callbacks run on an io thread and must not touch the view. Both the success and failure
    // paths call markConnected on sendTracker.
    @SuppressWarnings("checkstyle:designforextension")
    private void subscribeSend(
            final Completable completable,
            final ChatMessage message,
            final Action0 attachmentCallback) {

        this.subscriptions.add(completable
                .subscribeOn(Schedulers.io())
                .subscribe(() -> this.onMessageSent(attachmentCallback),
                           e -> this.onSendFailed(message, e)));
    }

    // Runs the per-path callback first, then records the connection state. For the four direct
    // send paths the callback is a no-op; for retries it is the dismissNotification action.
    private void onMessageSent(final Action0 attachmentCallback) {
        attachmentCallback.call();
        this.sendTracker.markConnected();
        Logger2.info(LOG_TAG, "Send message success");
    }

    // Marks the message RETRY and writes it back through messageStore. That stored state is what
    // lets retryMessage pick the message up later.
    private void onSendFailed(final ChatMessage message, final Throwable error) {
        Logger2.error(LOG_TAG, "Failed to send message", error);
        message.setState(ChatMessage.State.RETRY);
        this.messageStore.updateMessage(message);
        this.sendTracker.markConnected();
    }

    // giphyId selects the emotion path in dispatchMessage; null here behaves like
    // sendMessageNoAttachment.
    public final void sendMessage(
            final String text,
            final String name,
            final String type,
            final String giphyId) {

        this.dispatchMessage(text, name, type, giphyId);
    }

    public final void sendMessageNoAttachment(
            final String text,
            final String name,
            final String type) {

        this.dispatchMessage(text, name, type, null);
    }

    @SuppressWarnings("checkstyle:designforextension")
    private void dispatchMessage(
            final String text,
            final String name,
            final String type,
            final String giphyId) {

        // With no service binder yet, the call returns silently: no message is created, stored or
        // tracked.
        if (this.serviceLocator == null) {
            return;
        }

        final MessageSender messageSender = this.serviceLocator.getClient(MessageSender.class);

        // A null giphyId means plain text, built with createMessage; otherwise
        // createMessageWithEmotion adds the emotion id, and the tracked send variants are used.
        if (giphyId == null) {
            final ChatMessage message = messageSender.createMessage(name, text, toChatType(type));

            // Routing uses the raw type string, and it is case-sensitive. "GROUP" goes to the
            // group send. Any other value goes to a private send when name is a JID, and to an
            // invitation addressed to name otherwise. A null type throws NullPointerException
            // here. For example, "group" fails this check and is also mapped to UNKNOWN by
            // toChatType.
            if (type.equals("GROUP")) {
                this.subscribeSend(
                        messageSender.sendGroupMessage(message),
                        message,
                        ChatPresenter::onGroupChatMessageSent);

                // The event fires when the send is subscribed, not when it succeeds, so failed
                // sends are counted too. The value is "0" for direct sends, "2" for invitations
                // and "3" for emotion sends.
                Analytics.trackEventWithAttributes("event", "message", "label", "sent", "value", "0");
            } else if (Chat.isJid(name)) {
                this.subscribeSend(
                        messageSender.sendPrivateMessage(message),
                        message,
                        ChatPresenter::onUserMessageSent);

                Analytics.trackEventWithAttributes("event", "message", "label", "sent", "value", "0");
            } else {
                // A name that is not a JID is passed to sendInvitation as the phone argument,
                // together with the already built message.
                this.sendInvitation(message, name);
            }
        } else {
            // The emotion message carries giphyId. Group and JID recipients use the tracked send
            // variants, and trackEmotionEvent logs the id.
            final ChatMessage message = messageSender.createMessageWithEmotion(
                name,
                text,
                giphyId,
                toChatType(type));

            if (type.equals("GROUP")) {
                this.subscribeSend(
                        messageSender.sendGroupMessageTracked(message),
                        message,
                        ChatPresenter::onGroupMessageSent);

                trackEmotionEvent(giphyId);
            } else if (Chat.isJid(name)) {
                this.subscribeSend(
                        messageSender.sendPrivateMessageTracked(message),
                        message,
                        ChatPresenter::onGroupUserMessageSent);

                trackEmotionEvent(giphyId);
            } else {
                this.sendInvitation(message, name);
            }
        }
    }

    // Exact string match: "USER" maps to USER, "GROUP" to GROUP, and anything else (for example
    // "user") to UNKNOWN. A null type throws NullPointerException in the switch.
    private static ChatMessage.ChatType toChatType(final String type) {
        switch (type) {
            case "USER":
                return ChatMessage.ChatType.USER;

            case "GROUP":
                return ChatMessage.ChatType.GROUP;

            default:
                return ChatMessage.ChatType.UNKNOWN;
        }
    }

    @SuppressWarnings("checkstyle:designforextension")
    private void sendInvitation(final ChatMessage message, final String phone) {
        // Unlike subscribeSend, this chain returns to the main thread, because the failure handler
        // may call the view with a MessageException.
        this.subscriptions.add(this.invitationService.sendMessage(phone, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onInvitationSent(phone),
                        e -> this.onInvitationFailed(phone, e)));

        // Recorded as soon as the invitation is subscribed, whatever its outcome.
        Analytics.trackEventWithAttributes("event", "message", "label", "sent", "value", "2");
    }

    private static void onInvitationSent(final String phone) {
        Logger2.info(LOG_TAG, "Invitation sent to " + phone);
    }

    // Logs every failure, but shows an error only when the cause is a MessageException.
    private void onInvitationFailed(final String phone, final Throwable error) {
        Logger2.error(LOG_TAG, "Failed to send invitation to " + phone, error);
        Throwable throwable = error;
        // A RuntimeException is unwrapped one level to reach a checked cause wrapped by the
        // invitation service. For example, a RuntimeException whose cause is a MessageException
        // reaches onMessageError. A plain IOException is neither, so it is only logged.
        if (error instanceof RuntimeException) {
            throwable = error.getCause();
        }

        if (throwable instanceof MessageException) {
            this.getView().onMessageError((MessageException) throwable);
        }
    }

    // Sends two events per emotion message: the generic message event with value "3", then a
    // separate event carrying the giphyId.
    private static void trackEmotionEvent(final String giphyId) {
        Analytics.trackEventWithAttributes("event", "message", "label", "sent", "value", "3");
        Analytics.trackEventWithAttributes("event", "realemotion", "value", giphyId);
    }

    /**
     * Starts observing messages in {@code chat} and handles updates.
     *
     * @param chat the current chat
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public final void observeMessageChanges(final String chat) {
        // The stream is stored in messageObserver and added to the composite. The filter compares
        // each update's chatName with the given chat, so chat must be non-null or the filter
        // throws on the first update.
        this.subscriptions.add(this.messageObserver = this.chatRepository.observeChatUpdates()
                .filter(update -> chat.equals(update.item.chatName))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleMessageChange, ChatPresenter::onMessageChangeError));
    }

    // Converts each repository event into the matching view call. An unlisted event type is only
    // logged, and the view is left unchanged.
    @SuppressWarnings("checkstyle:designforextension")
    private void handleMessageChange(final ChatRepository.ChatUpdate update) {
        switch (update.event) {
            case MESSAGE_INSERTED:
                this.getView().addMessage(update.item);
                break;

            case MESSAGE_UPDATED:
                this.getView().updateMessage(update.item);
                break;

            case MESSAGE_DELETED:
                this.getView().markMessageDeleted(update.item);
                break;

            default:
                Logger2.warn(LOG_TAG, "Unknown message change event: " + update);
        }
    }

    private static void onMessageChangeError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // The Void trigger value is ignored. Each trigger starts a new observeEmotions query, and
    // toList collects it into one list once the query completes.
    private Observable<List<RealEmotion>> loadAllChats(final Void unit) {
        return this.chatRepository.observeEmotions().toList();
    }

    private void showChats(final List realEmotions) {
        // showRealEmotions replaces the previous list instead of adding to it.
        this.getView().showRealEmotions(realEmotions);
    }

    private static void onRealEmotionsError(final Throwable error) {
        Logger2.error(LOG_TAG, "Error after Real Emotions change", error);
    }

    // Sets the view's voice recognition flag from chatRepository.isSyncEnabled.
    public final void refreshChatCount() {
        this.getView().setVoiceRecognitionSupported(this.chatRepository.isSyncEnabled());
    }

    public final void updateConnectionView() {
        final ChatView view = this.getView();
        // With no cameras, both image and video capture are disabled. With a camera but a platform
        // below Jelly Bean MR2, only video capture is disabled. Otherwise nothing is called, so
        // nothing is re-enabled here.
        if (this.connectivity.getCameraCount() == 0) {
            view.onTakeImageDisabled();
            view.onTakeVideoDisabled();
        } else if (!this.connectivity.isAtLeastJellyBeanMr2()) {
            view.onTakeVideoDisabled();
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    public final void observeChatStatus(final String chat, final String type) {
        // The title stream starts with a synchronous description of the given chat, so the first
        // combined value is ready at once. It then re-describes whatever JID onTypingInput pushes.
        final Observable<ChatTitle> uiChatState = this.typingSubject.asObservable()
            .flatMapSingle(this.userRepository::describeChat)
            .startWith(this.userRepository.describeChatSync(chat));

        final Observable<BuddyPresence> uiBuddyPresence;
        final Observable<TypingIndication> uiTypingEvents;

        // Every type other than "USER" gets constant streams with presence PRESENCE_FORBIDDEN, so
        // combineStates always returns the plain chat title.
        if (!"USER".equals(type)) {
            uiBuddyPresence = Observable.just(
                new BuddyPresence(chat, BuddyPresence.Status.PRESENCE_FORBIDDEN));

            uiTypingEvents = Observable.just(
                new TypingIndication(chat, chat, TypingIndication.Indication.INACTIVE));

        } else {
            // The startWith seeds are required: combineLatest emits nothing until every source has
            // emitted once. Until real presence arrives, the forbidden seed keeps the plain title
            // in place.
            uiBuddyPresence = this.presenceSource.observeBuddyPresence(chat)
                .startWith(new BuddyPresence(chat, BuddyPresence.Status.PRESENCE_FORBIDDEN));

            uiTypingEvents = this.typingSource.observeTypingIndications(chat)
                .startWith(new TypingIndication(chat, chat, TypingIndication.Indication.INACTIVE));
        }

        // combineLatest recomputes the title whenever any of the three streams emits.
        // distinctUntilChanged then uses ChatTitle equals to skip re-rendering an identical title.
        this.subscriptions.add(Observable.combineLatest(
            uiChatState,
            uiBuddyPresence,
            uiTypingEvents,
            this::combineStates)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showChatState, ChatPresenter::onChatStateError));
    }

    private void showChatState(final ChatTitle state) {
        this.getView().showChatTitle(state);
    }

    private static void onChatStateError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // PRESENCE_FORBIDDEN wins over everything, so typing is never shown for such a chat. Otherwise
    // COMPOSING shows the typing description, and any other indication shows the presence
    // description. For example, presence AVAILABLE with typing PAUSED produces describePresence.
    @SuppressWarnings("checkstyle:designforextension")
    private ChatTitle combineStates(
            final ChatTitle state,
            final BuddyPresence presence,
            final TypingIndication typing) {

        if (presence.getStatus() == BuddyPresence.Status.PRESENCE_FORBIDDEN) {
            return state;
        }

        return typing.getType().equals(TypingIndication.Indication.COMPOSING)
            ? this.userRepository.describeTyping(typing)
            : this.userRepository.describePresence(presence);
    }

    /**
     * Observes for typing input and sends corresponding chat indication.
     *
     * @param hasText emits on typing input
     * @param chatType the type of the current chat
     * @param chat the recipient chat
     */
    @SuppressWarnings("PMD.AvoidReassigningParameters")
    public final void observeTyping(
            final Observable<Boolean> hasText,
            final ChatMessage.ChatType chatType,
            final String chat) {

        // Only one-to-one chats send typing indications; for any other chat type this method
        // subscribes nothing.
        if (chatType == ChatMessage.ChatType.USER) {
            // Every text change maps at once to COMPOSING. The throttled branch emits PAUSED after
            // throttleSeconds of silence, and distinctUntilChanged suppresses repeats. For
            // example, changes at 0s, 1s and 2s send COMPOSING once, then PAUSED at 5s.
            // withLatestFrom drops states until its other source has a value, which the
            // startWith(chat) seed supplies immediately.
            final Subscription subscription = hasText.subscribeOn(AndroidSchedulers.mainThread())
                .map(ChatPresenter::composingIndication)
                .mergeWith(hasText.throttleWithTimeout(this.throttleSeconds, TimeUnit.SECONDS, this.throttleScheduler)
                    .map(ChatPresenter::pausedIndication))
                .distinctUntilChanged()
                .withLatestFrom(this.typingSubject.asObservable().startWith(chat),
                    kotlin.Pair::new)
                .observeOn(Schedulers.io())
                .flatMapCompletable(typingState -> this.sendTypingIndication(chatType, typingState))
                .subscribe(ChatPresenter::ignoreTypingState, ChatPresenter::onTypingError);

            this.subscriptions.add(subscription);
        }
    }

    // Ignores the Boolean; any text change, including clearing the field, counts as composing.
    private static TypingIndication.Indication composingIndication(final Boolean text) {
        return TypingIndication.Indication.COMPOSING;
    }

    // Ignores the Boolean; any emission that survives the throttle means typing has paused.
    private static TypingIndication.Indication pausedIndication(final Boolean text) {
        return TypingIndication.Indication.PAUSED;
    }

    // The pair holds the indication first and the recipient JID second, in the order
    // withLatestFrom built it in observeTyping.
    @SuppressWarnings("checkstyle:designforextension")
    private Completable sendTypingIndication(final ChatMessage.ChatType chatType, final kotlin.Pair typingState) {
        Logger2.info(LOG_TAG, "Sending " + ((TypingIndication.Indication) typingState.getFirst()).toString());
        return this.typingSource.sendTypingIndication(chatType, (String) typingState.getSecond(),
                (TypingIndication.Indication) typingState.getFirst());
    }

    // flatMapCompletable emits no items, so this handler is never given a value; errors go to
    // onTypingError.
    private static void ignoreTypingState(final kotlin.Pair typingState) {
    }

    private static void onTypingError(final Throwable error) {
        Logger2.warn(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // The JID drives both the title refresh in observeChatStatus and the recipient of later typing
    // indications.
    public final void onTypingInput(final String jid) {
        this.typingSubject.onNext(jid);
    }

    // messageId is carried through unchanged, so the view can attach the preview to the right
    // message.
    public final void loadLinkPreview(final long messageId, final String url) {
        this.subscriptions.add(this.chatRepository.observeLinkPreview(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(preview -> this.showLinkPreview(messageId, preview),
                ChatPresenter::onLinkPreviewError));
    }

    private void showLinkPreview(final long messageId, final OGParseResult preview) {
        this.getView().onParseResult(messageId, preview);
    }

    private static void onLinkPreviewError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    public final void loadMessagesPage(final long chatId, final int pageOffset, final int pageSize) {
        // Loads one page by offset and size. An empty page causes no render call, and a failure
        // shows the loading error string.
        this.subscriptions.add(this.chatRepository.observeChatItemsPage(chatId, pageOffset, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showMessagesPage, this::onMessagesError));
    }

    private void showMessagesPage(final List<ChatMessageItem> messages) {
        if (!messages.isEmpty()) {
            this.getView().renderMessages(messages);
        }
    }

    private void onMessagesError(final Throwable error) {
        this.getView().showError(AppResources.StringRes.msg_chat_error_loading_messages);
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Same rendering and error handling as loadMessagesPage, but the query takes only a page size.
    public final void loadMessagesAfter(final long chatId, final int pageSize) {
        this.subscriptions.add(this.chatRepository.observeChatItems(chatId, pageSize)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showMoreMessages, this::onMoreMessagesError));
    }

    private void showMoreMessages(final List<ChatMessageItem> items) {
        if (!items.isEmpty()) {
            this.getView().renderMessages(items);
        }
    }

    private void onMoreMessagesError(final Throwable error) {
        this.getView().showError(AppResources.StringRes.msg_chat_error_loading_messages);
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    public final void loadMessageRange(final long messageId, final long referenceChatId) {
        // toList waits for observeChatItem to complete and renders everything it emitted as one
        // batch. An empty result renders nothing.
        this.subscriptions.add(this.chatRepository.observeChatItem(messageId, referenceChatId)
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showMessagesInRange, ChatPresenter::onMessageRangeError));
    }

    private void showMessagesInRange(final List<ChatMessageItem> messages) {
        if (!messages.isEmpty()) {
            this.getView().renderMessages(messages);
        }
    }

    private static void onMessageRangeError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Obtains RoomManager from the service connection and runs the membership check on io with the
    // current user's label from settings.
    public final void checkGroupMembership(final String name) {
        this.subscriptions.add(this.appContextHolder.getService(RoomManager.class)
            .map(manager -> this.isGroupMember(name, manager))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showGroupMembership, this::onGroupMemberError));
    }

    private Boolean isGroupMember(final String name, final RoomManager manager) {
        try {
            return manager.isMember(name, this.settings.getLabel());
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so the failure reaches onGroupMemberError and
            // the view's error callback.
            throw Exceptions.propagate(e);
        }
    }

    private void showGroupMembership(final Boolean isMember) {
        Logger2.info(LOG_TAG, "Is current user group member: " + isMember);
        this.getView().showGroupMembership(isMember);
    }

    private void onGroupMemberError(final Throwable error) {
        Logger2.error(LOG_TAG, "Failed to get is user group member!", error);
        this.getView().onGroupMembershipError(error);
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public final void observeChat(final long chatId) {
        // Only ids equal to chatId pass the filter. concatMap loads each change in order and
        // finishes one load before it starts the next. The result is kept in chatSubscription, not
        // in the composite.
        this.chatSubscription = ObservableThrottleKt.throttleClicks(this.notification.chatIdSubject)
            .filter(id -> chatId == id)
            .concatMap(this::loadChatData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onChatChanged, ChatPresenter::onChatError);
    }

    // Pairs each emitted Chat with its description through flatMap's result selector. Every chat
    // emission triggers one describeChat lookup.
    private Observable<ChatListItem> loadChatData(final Long id) {
        return this.chatRepository.observeChat(id)
            .flatMap(this::loadChatPresence, ChatPresenter::buildChatData);
    }

    private Observable<ChatTitle> loadChatPresence(final Chat chat) {
        return this.userRepository.describeChat(chat.getName()).toObservable();
    }

    // The title from the lookup replaces whatever title ChatListItem.of set.
    private static ChatListItem buildChatData(final Chat chat, final ChatTitle description) {
        final ChatListItem item = ChatListItem.of(chat);
        item.title = description;
        return item;
    }

    private void onChatChanged(final ChatListItem item) {
        Logger2.info(LOG_TAG, "Got ChatChangeEvent: " + item.chat.getName() + " " + item.getTitle());
        this.getView().showChatItem(item);
    }

    private static void onChatError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Safe to call repeatedly: the null check plus reset make a second call a no-op.
    public final void stopObservingChat() {
        if (this.chatSubscription != null) {
            this.chatSubscription.unsubscribe();
            this.chatSubscription = null;
        }
    }

    // The fetched key is only logged; nothing is shown in the view.
    public final void fetchPublicKey(final String jid) {
        final Subscription subscription = this.appContextHolder.fetchPublicKey(jid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fetched -> onPublicKeyFetched(jid, fetched),
                ChatPresenter::onPublicKeyError);

        this.subscriptions.add(subscription);
    }

    private static void onPublicKeyFetched(final String jid, final PublicKey fetched) {
        Logger2.info(LOG_TAG, "Public key for jid " + jid + " has been fetched");
    }

    private static void onPublicKeyError(final Throwable error) {
        Logger2.warn(LOG_TAG, "Failed to fetch public key", error);
    }

    // Deletes through chatRepository.deleteChat, using the chat name of the item. The subscription
    // is not added to the composite, so detachView does not cancel it.
    private void dismissNotification(final ChatMessageItem item) {
        this.chatRepository.deleteChat(item.chatName)
            .subscribeOn(Schedulers.io())
            .subscribe(ChatPresenter::onNotificationDismissed, ChatPresenter::onDismissError);
    }

    private static void onNotificationDismissed() {
        Logger2.info(LOG_TAG, "dismissed failed notification");
    }

    private static void onDismissError(final Throwable error) {
        Logger2.error(LOG_TAG, "Faield to dismiss notification");
    }

    // The message is set IN_PROGRESS and stored before any resend, so the list can show progress.
    // The callback runs dismissNotification for the item once the send succeeds.
    public final void retryMessage(final ChatMessageItem item) {
        final Action0 callback = () -> this.dismissNotification(item);
        final ChatMessage message = item.message;

        message.setState(ChatMessage.State.IN_PROGRESS);

        this.messageStore.updateMessage(message);

        // take(1) with toSingle uses only the first attachments emission; an empty stream fails
        // with NoSuchElementException. Errors pass through doOnError on the main thread, where the
        // view shows a send error, then move back to io for onRetryFailed.
        this.subscriptions.add(this.chatRepository.observeAttachments(message.getId())
            .take(1)
            .toSingle()
            .flatMapCompletable(attachments -> this.retrySend(message, callback, item, attachments))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(this::showSendError)
            .observeOn(Schedulers.io())
            .subscribe(ChatPresenter::onRetrySuccess, this::onRetryFailed));
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    private Completable retrySend(
            final ChatMessage message,
            final Action0 callback,
            final ChatMessageItem item,
            final List<XFile> attachments) {

        // A non-empty attachment list resends through a FileTransferManager upload. A null or
        // empty list falls back to a chat-based resend of the plain message.
        if (attachments != null && attachments.size() > 0) {
            return this.appContextHolder.getService(FileTransferManager.class)
                .flatMapCompletable(manager -> sendViaPlugin(message, callback, manager));
        } else {
            // Uses item.message, the same object as message in retryMessage, to look up the owning
            // chat by id.
            final ChatMessage itemMessage = item.message;
            return this.chatRepository.observeChat(itemMessage.getChatId())
                .flatMapCompletable(chat -> this.retryForChat(itemMessage, callback, chat))
                .toCompletable();
        }
    }

    private static Completable sendViaPlugin(
            final ChatMessage message,
            final Action0 callback,
            final FileTransferManager manager) {

        return manager.uploadAsync(message, callback);
    }

    // Called on the main thread by doOnError in retryMessage; the error itself is not logged here.
    private void showSendError(final Throwable error) {
        this.getView().showError(AppResources.StringRes.msg_chat_error_sending_message);
    }

    private static void onRetrySuccess() {
        Logger2.info(LOG_TAG, "Retrying failed message success");
    }

    // Runs on io after the view error. Like the send handlers, it calls markConnected on
    // sendTracker.
    @SuppressWarnings("checkstyle:designforextension")
    private void onRetryFailed(final Throwable error) {
        this.sendTracker.markConnected();
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    private Completable retryForChat(
            final ChatMessage message,
            final Action0 callback,
            final Chat chat) {

        // A null chat completes without sending, so the message stays IN_PROGRESS.
        if (chat != null) {
            // Group chats and JID-named chats resend through subscribeSend as a separate
            // subscription, so its failures mark the message RETRY in onSendFailed. The returned
            // Completable then completes at once. serviceLocator must be non-null on these two
            // paths.
            if ("GROUP".equals(chat.getType())) {
                final MessageSender messageSender = this.serviceLocator.getClient(MessageSender.class);
                this.subscribeSend(messageSender.resendMessage(message), message, callback);
                trackRetryEvent("0");

            } else if (Chat.isJid(chat.getName())) {
                final MessageSender messageSender = this.serviceLocator.getClient(MessageSender.class);
                this.subscribeSend(messageSender.resendMessage(message), message, callback);
                trackRetryEvent("0");

            } else {
                trackRetryEvent("2");
                // For any other chat the message is stored under the chat name, and the
                // Completable returned by the repository becomes the retry result.
                return this.chatRepository.saveChatMessage(chat.getName(), message);
            }
        }

        return Completable.complete();
    }

    private static void trackRetryEvent(final String value) {
        Analytics.trackEventWithAttributes("event", "message", "label", "retried", "value", value);
    }

    // The outcome of the delete arrives as a Boolean, so a missing message is reported as false
    // rather than as an error.
    public final void deleteFailedMessage(final ChatMessageItem message, final String chat) {
        final ChatMessage origin = message.message;
        this.subscriptions.add(this.chatRepository.deleteMessage(origin.getId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(deleted -> this.onMessageDeleteChecked(message, chat, origin, deleted),
                error -> Logger2.error(LOG_TAG, "Failed to delete message " + origin.getId(), error)));
    }

    @SuppressWarnings("checkstyle:designforextension")
    private void onMessageDeleteChecked(
            final ChatMessageItem message,
            final String chat,
            final ChatMessage origin,
            final Boolean deleted) {

        // On success the view marks the item deleted, and analytics records "0" for a JID chat or
        // "2" otherwise. false only logs, and the view is left as it is.
        if (deleted) {
            this.getView().markMessageDeleted(message);
            if (Chat.isJid(chat)) {
                trackDeleteEvent("0");
            } else {
                trackDeleteEvent("2");
            }
        } else {
            Logger2.error(LOG_TAG, "Message with id:" + origin.getId() + " not found. Deleting failed");
        }
    }

    private static void trackDeleteEvent(final String valueString) {
        Analytics.trackEventWithAttributes("event", "message", "label", "deleted", "value", valueString);
    }

    @SuppressWarnings("PMD.ConfusingTernary")
    public final void syncHistory(final boolean sync) {
        // false does nothing. true obtains HistoryManager on io and calls its sync method before
        // reporting success.
        if (sync) {
            this.subscriptions.add(
                this.appContextHolder.getService(HistoryManager.class)
                    .doOnSuccess(HistoryManager::sync)
                    .subscribeOn(Schedulers.io())
                    .subscribe(ChatPresenter::onHistorySynced, ChatPresenter::onHistorySyncError));
        }
    }


    private static void onHistorySynced(final HistoryManager manager) {
        Logger2.info(LOG_TAG, "History synced");
    }

    private static void onHistorySyncError(final Throwable error) {
        Logger2.debug(LOG_TAG, "History sync failed", error);
    }

    /**
     * Saves the text as message draft.
     *
     * @param chat the chat of the message draft
     * @param text the actual message draft
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    public final void saveDraft(final Chat chat, final String text) {
        // A null chat or text saves nothing. An empty string is non-null and is saved as a draft.
        if (chat != null && text != null) {
            this.subscriptions.add(
                this.chatRepository.saveDraft(chat.getId(), text)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ChatPresenter::onDraftSaved, ChatPresenter::onDraftSaveError));
        }
    }

    private static void onDraftSaved() {
        Logger2.info(LOG_TAG, "Message draft saved");
    }

    private static void onDraftSaveError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Resolves the id through loadAvatarUri, then hands the resulting Uri to the view to send.
    public final void sendGif(final String id) {
        this.subscriptions.add(this.chatRepository.loadAvatarUri(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showGif, ChatPresenter::onGifError));
    }

    private void showGif(final Uri uri) {
        this.getView().sendGifFromUri(uri);
    }

    private static void onGifError(final Throwable error) {
        Logger2.error(LOG_TAG, "Error sending Giphy Gif", error);
    }

    /**
     * Loads the message draft for a given {@code chat}, if there is one.
     *
     * @param chat the chat for which to load the draft
     */
    public final void loadDraft(final Chat chat) {
        // A null chat skips the lookup entirely.
        @SuppressWarnings("PMD.ConfusingTernary")
        final boolean validChat = (chat != null);

        if (validChat) {
            this.subscriptions.add(
                this.chatRepository.getDraft(chat.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showDraft, ChatPresenter::onDraftLoadError));
        }
    }

    // A null draft leaves the current input text untouched.
    private void showDraft(final MessageDraft draft) {
        @SuppressWarnings("PMD.ConfusingTernary")
        final boolean validDraft = (draft != null);

        if (validDraft) {
            this.getView().setMessageText(draft.getText());
        }
    }

    private static void onDraftLoadError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Performs a one-shot load of the same emotions list that startObserving reloads on every
    // chatListSubject trigger.
    @SuppressWarnings("checkstyle:MagicNumber")
    public final void loadChatList() {
        this.subscriptions.add(this.chatRepository.observeEmotions()
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showChatList, ChatPresenter::onChatListError));
    }

    private void showChatList(final List list) {
        this.getView().showRealEmotions(list);
    }

    private static void onChatListError(final Throwable error) {
        Logger2.error(LOG_TAG, error.getLocalizedMessage(), error);
    }

    // Throws IllegalStateException when no view is attached. Every getView call in this class goes
    // through here, so view-touching callbacks assume an attached view.
    @SuppressWarnings("checkstyle:designforextension")
    private ChatView getAttachedView() {
        if (!this.isViewAttached()) {
            throw new IllegalStateException("View not attached!");
        }

        return super.getView();
    }

    @Override
    public final void detachView(final boolean retainInstance) {
        // Cleared before the base class detaches, so callbacks in the composite are unsubscribed
        // before the view goes away.
        this.subscriptions.clear();
        super.detachView(retainInstance);
    }

    /**
     * Updates the unknown user state of a chat.
     *
     * @param chat the chat to be updated about the user state
     */
    public final void updateUserUnknown(final String chat) {
        // fromCallable runs the database lookup on io and moves the result to the main thread.
        this.subscriptions.add(
                Single.fromCallable(() -> this.isUserUnknown(chat))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showUserUnknown, ChatPresenter::onUserUnknownError));
    }

    // Inverts isKnownUser: true means the chat's user is not in the local user database.
    private Boolean isUserUnknown(final String chat) throws Exception {
        return !this.userDatabase.isKnownUser(chat);
    }

    private void showUserUnknown(final Boolean isUserUnknown) {
        // the view's flag is "is a contact", which hides the offer to add the sender
        this.getView().onBlockedChanged(!isUserUnknown);
        Logger2.info(LOG_TAG, "updateUserUnknown succeeded");
    }

    private static void onUserUnknownError(final Throwable error) {
        Logger2.error(LOG_TAG, "Failed to fetch user from database", error);
    }

    // Obtains ProfileManager and runs the sync or load on io inside doOnSuccess. A failure there
    // becomes the error of the chain.
    @SuppressWarnings("PMD.ConfusingTernary")
    public final void syncProfile(final String jid) {
        this.subscriptions.add(
                this.appContextHolder.getService(ProfileManager.class)
                    .doOnSuccess(manager -> this.loadLocalProfile(jid, manager))
                    .subscribeOn(Schedulers.io())
                    .subscribe(manager -> onProfileSyncSuccess(jid, manager), e -> onProfileSyncError(jid, e)));
    }

    private void loadLocalProfile(final String jid, final ProfileManager manager) {
        final Profile profile = this.userDatabase.findProfile(jid);

        try {
            // A locally stored profile is synced. Without one, the profile is loaded by jid. An
            // IOException from either call is rethrown unchecked to reach onProfileSyncError.
            if (profile != null) {
                manager.syncProfile(profile);
            } else {
                manager.loadProfile(jid);
            }
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        }
    }

    private static void onProfileSyncSuccess(final String jid, final ProfileManager manager) {
        Logger2.info(LOG_TAG, jid + " profile sync success");
    }

    private static void onProfileSyncError(final String jid, final Throwable error) {
        Logger2.error(LOG_TAG, jid + " profile sync error", error);
    }

    // Obtains RoomManager, then refreshes the named room on io before logging success.
    @SuppressWarnings("PMD.ConfusingTernary")
    public final void syncRoom(final String name) {
        this.subscriptions.add(
                this.appContextHolder.getService(RoomManager.class)
                    .doOnSuccess(manager -> updateRoom(name, manager))
                    .subscribeOn(Schedulers.io())
                    .subscribe(manager -> onRoomUpdated(name, manager), e -> onRoomUpdateError(name, e)));
    }

    private static void updateRoom(final String name, final RoomManager manager) {
        manager.refreshDirtyRoom(name);
    }

    private static void onRoomUpdated(final String name, final RoomManager manager) {
        Logger2.info(LOG_TAG, name + " room update success");
    }

    private static void onRoomUpdateError(final String name, final Throwable error) {
        Logger2.error(LOG_TAG, name + " room update error", error);
    }

    public final void showVideo(final long messageId) {
        // Only the local store is searched; a missing message shows the video display error and
        // stops.
        final ChatMessage message = this.messageStore.findLocal(messageId);
        if (message == null) {
            this.getView().showError(AppResources.StringRes.msg_chat_error_displaying_video);
            return;
        }

        // An IOException from the lookup is treated like a missing file and leads to the download.
        File videoFile = null;
        try {
            videoFile = FileLookup.getFile(message, XFile.FileType.ORIGINAL);
        } catch (IOException e) {
            // ignored, a missing file triggers the download below
        }

        // A local original file opens the player right away, with no download.
        if (videoFile != null) {
            this.getView().showVideoActivity(messageId);
            return;
        }
        // video file not available locally, trigger the download
        this.messageStore.removeByMediaType(ChatMessage.FileMediaType.VIDEO);
        // Records this id so that only the most recently requested video opens when its download
        // finishes.
        this.currentVideoId = messageId;
        this.subscriptions.add(
            this.appContextHolder.getService(FileTransferManager.class)
                .flatMap(manager -> downloadVideo(message, manager))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> this.onVideoDownloaded(messageId, message, ignored),
                        error -> this.onVideoDownloadError(messageId, error)));

        // Removes the message row as soon as the download starts. onVideoDownloaded and
        // onVideoDownloadError remove it again when the download ends.
        this.getView().removeMessageById(messageId);
    }

    // Returns the manager's download result unchanged; the Optional value is ignored by
    // onVideoDownloaded.
    @SuppressWarnings("checkstyle:DesignForExtension")
    private static Single<Optional<XFile>> downloadVideo(final ChatMessage message, final FileTransferManager manager) {
        return manager.downloadFiles(message);
    }

    @SuppressWarnings("checkstyle:designforextension")
    private void onVideoDownloaded(final long messageId, final ChatMessage message, final Optional ignored) {
        this.getView().removeMessageById(messageId);

        // For example, the user opens video 5 and then 9, so currentVideoId becomes 9. The
        // download for 5 finishes and is only logged; the one for 9 opens and resets the id to -1.
        if (message.getId() == this.currentVideoId) {
            Logger2.info(LOG_TAG, "showOriginalVideo video " + messageId);
            this.currentVideoId = -1;
            this.getView().showVideoActivity(messageId);
        } else {
            Logger2.info(LOG_TAG, "Won't open downloaded video " + messageId + " because current is " + this.currentVideoId);
        }
    }

    // The error is not logged, only the id. The view shows the download error and drops the
    // message row.
    @SuppressWarnings("checkstyle:designforextension")
    private void onVideoDownloadError(final long messageId, final Throwable ignored) {
        Logger2.error(LOG_TAG, "Won't open downloaded video, failed" + messageId);
        this.getView().showError(AppResources.StringRes.msg_chat_error_downloading_video);
        this.getView().removeMessageById(messageId);
    }

    /**
     * Returns the file of a message depending on a {@code type}.
     *
     * @throws IOException if the file lookup fails
     *
     * @param msg the message to look up for a file
     * @param type the type of the file to look up
     * @return the file of the message
     */
    public static File getOriginalFile(final ChatMessage msg, final XFile.FileType type) throws IOException {
        return FileLookup.getFile(msg, type);
    }

    // Runs the notification lookup and cancel off the main thread on io; the outcome is only
    // logged.
    @SuppressWarnings("checkstyle:LineLength")
    public final void clearNewContactNotification(final NotificationIdFactory idFactory, final String chat) {
        this.subscriptions.add(
                Completable
                    .fromAction(() -> this.clearNotificationFor(chat, idFactory))
                    .subscribeOn(Schedulers.io()).subscribe(() -> ChatPresenter.onNotificationCleared(chat),
                            error -> ChatPresenter.onClearNotificationError(chat, error)));
    }

    @SuppressWarnings("checkstyle:designforextension")
    private void clearNotificationFor(final String chat, final NotificationIdFactory idFactory) {
        final UserDetails userDetails = this.userDatabase.findUserDetails(chat);
        // The notification id is derived from the user's phone number. Without UserDetails or a
        // phone number the method only logs, so the Completable still completes and
        // onNotificationCleared runs.
        if (userDetails != null && userDetails.getPhoneNumber() != null) {
            final String phoneNumber = userDetails.getPhoneNumber();
            idFactory.notificationManager.cancel(NotificationIdFactory.additionalSaltId(phoneNumber));
        } else {
            Logger2.error(LOG_TAG, "Clearing new contact signed notification, missing UserDetails or phone number");
        }
    }

    private static void onNotificationCleared(final String chat) {
        Logger2.info(LOG_TAG, "Cleared new contact signed notification for " + chat);
    }

    private static void onClearNotificationError(final String chat, final Throwable error) {
        Logger2.error(LOG_TAG, "Clearing new contact signed notification for " + chat + " failed", error);
    }

    // Swaps the argument order into sendInvitation(message, phone). Tracking and error handling
    // match the invitation path of dispatchMessage.
    public final void inviteUserWithMessage(final String phone, final ChatMessage message) {
        this.sendInvitation(message, phone);
    }

    // This and the three methods below are no-op success callbacks for the four direct send paths
    // in dispatchMessage, so on those paths success only marks the connection and logs.
    private static void onGroupUserMessageSent() {

    }

    private static void onGroupMessageSent() {

    }

    private static void onGroupChatMessageSent() {

    }

    private static void onUserMessageSent() {

    }
}
