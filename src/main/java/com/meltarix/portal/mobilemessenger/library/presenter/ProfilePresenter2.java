/*
 * Drives a user profile screen from one stream of ids. loadProfile attaches several RxJava
 * pipelines to the PublishSubject chatIdSubject, then pushes the user id into it so each pipeline
 * runs. One pipeline loads and renders the contact profile and its resolved name, another binds
 * the chat, and a combineLatest merges chat title, buddy presence and contact state into the
 * displayed names. Change notifications for this user's chat feed the chat's name back into the
 * subject, which reruns the pipelines. Every view access goes through getAttachedView, and
 * detachView unsubscribes the pipelines before the view goes away.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.ObservableThrottleKt;
import com.meltarix.portal.mobilemessenger.library.chat.BuddyPresenceSource;
import com.meltarix.portal.mobilemessenger.library.chat.ChatContactSource;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.chat.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.OtherUserProfileFragment;
import com.meltarix.portal.mobilemessenger.library.view.ProfileView2;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public final class ProfilePresenter2 extends MvpBasePresenter<ProfileView2> {

    private static final String TAG = OtherUserProfileFragment.class.getSimpleName();

    private final ChatContactSource chatMuteRepository;
    private final BuddyPresenceSource buddyPresenceRepository;
    private final ChatDisplayProvider presenceMapper;

    private final SyncManager notificationManager;
    private final CompositeSubscription subscriptions;
    private final DisplayNameResolver nameResolver;
    private final ChatRepository chatRepository;
    private final UserPreferences featureFlags;
    public final ServiceConnection serviceLocator;
    /**
     * Set by listenForChatUpdates and kept outside the composite, so detachView unsubscribes it on
     * its own.
     */
    private Subscription chatSubscription;
    /**
     * A PublishSubject replays nothing, so only pipelines subscribed before an id is pushed
     * receive that id.
     */
    private PublishSubject<String> chatIdSubject;
    private final DataNotification dataNotification;

    /**
     * Routes the base getView through getAttachedView, so callers get an IllegalStateException
     * instead of null when no view is attached.
     */
    @Override
    public ProfileView2 getView() {
        return getAttachedView();
    }

    @Inject
    public ProfilePresenter2(final DataNotification dataNotification, final ChatDisplayProvider presenceMapper, final BuddyPresenceSource buddyPresenceRepository, final ChatContactSource chatMuteRepository,
                      final DisplayNameResolver nameResolver, final ChatRepository chatRepository, final UserPreferences featureFlags,
                      final SyncManager notificationManager, final ServiceConnection serviceLocator) {
        this.notificationManager = notificationManager;
        this.dataNotification = dataNotification;
        this.presenceMapper = presenceMapper;
        this.buddyPresenceRepository = buddyPresenceRepository;
        this.nameResolver = nameResolver;
        this.chatMuteRepository = chatMuteRepository;
        this.chatRepository = chatRepository;
        this.featureFlags = featureFlags;
        this.serviceLocator = serviceLocator;
        // clear() in detachView empties this composite but leaves it open, so a later loadProfile
        // can add new subscriptions to it.
        subscriptions = new CompositeSubscription();
        chatIdSubject = PublishSubject.create();
    }

    /**
     * Must be called while a view is attached, because the callbacks render through
     * getAttachedView. All pipelines subscribe before requestProfile runs at the end; an id pushed
     * earlier would reach none of them.
     */
    public void loadProfile(final String userId) {
        // For each pushed id, this pipeline loads the contact profile on the io scheduler and
        // renders it on the main thread. Only known contacts go on to have their display name
        // resolved and set as the title.
        subscriptions.add(
                chatIdSubject.asObservable()
                        .observeOn(Schedulers.io())
                        .flatMapSingle(chatId -> chatMuteRepository.loadContactProfile(chatId))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(contact -> renderProfile(contact))
                        .filter(profileState -> profileState.isKnown())
                        .map(profileState -> resolveDisplayName(userId, profileState))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(name -> showName(name))
                        .subscribe(name -> logProfileUpdate(userId, name),
                                e -> logProfileError(e))
        );

        // For every pushed id, this pipeline observes the chat by userId, since loadChat ignores
        // the id, and binds each emitted chat. flatMap keeps the earlier inner observations
        // running alongside each new one.
        subscriptions.add(
                chatIdSubject.observeOn(Schedulers.io())
                        .flatMap(chatId -> loadChat(userId, chatId))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(chat -> renderChat(chat),
                                e -> logChatLoadError(e))
        );

        // Looks up this user's chat once, so listenForChatUpdates can subscribe to change
        // notifications for the chat's id.
        chatRepository.observeChatByJid(userId)
                .subscribeOn(Schedulers.io())
                .subscribe(listChatItem -> listenForChatUpdates(listChatItem),
                        e -> logChatUpdateError(e));

        // combineLatest emits only after all three sources have emitted. startWith seeds the title
        // and presence, so the first render does not wait for a pushed id or a live presence
        // update. The profile source emits once and its value is reused. Live presence is used
        // only when the USER chat type's string is "USER"; otherwise presence stays
        // PRESENCE_FORBIDDEN, and combinePresence keeps the chat title. distinctUntilChanged drops
        // a combined title equal to the previous one.
        subscriptions.add(
                Observable.combineLatest(
                        chatIdSubject.asObservable()
                                .flatMapSingle(id -> presenceMapper.describeChat(id))
                                .startWith(presenceMapper.describeChatSync(userId)),

                        "USER".equals(ChatMessage.ChatType.USER.getString()) ?
                                buddyPresenceRepository.observeBuddyPresence(userId)
                                        .startWith(new BuddyPresence(userId, BuddyPresence.Status.PRESENCE_FORBIDDEN))
                                : Observable.just(new BuddyPresence(userId, BuddyPresence.Status.PRESENCE_FORBIDDEN)),

                        chatMuteRepository.loadContactProfile(userId).toObservable(), // emits one item

                        (title, presence, contactState) -> combinePresence(title, presence, contactState))
                        .distinctUntilChanged()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(data -> renderProfileData(userId, data),
                                e -> logRenderError(e))
        );

        // Pushes the user id through chatIdSubject, which starts the profile, chat and title
        // pipelines above.
        requestProfile(userId);
    }

    /**
     * Shows the contact, its active state and the state change. An unknown contact also gets the
     * localized unknown-user title, and the later filter keeps a resolved name from overwriting
     * it.
     */
    private void renderProfile(ProfileState contact) {
        getAttachedView().showProfile(contact);

        getAttachedView().setActiveContactVisible(!Profile.isInactive(contact.profile));
        getAttachedView().onStateChanged(contact);
        if (!contact.isKnown()) {
            getAttachedView().setTitle(getAttachedView().getHostContext().getApplicationContext().getString(AppResources.StringRes.msg_userprofile_unknown));
        }
        getAttachedView().hideProgress();
    }

    /**
     * Resolves the name by id alone, with null as the second argument; the profile state only
     * decides whether this runs.
     */
    private String resolveDisplayName(String addressBookId, ProfileState profileState) {
        return nameResolver.getName(addressBookId, null);
    }

    private void showName(String name) {
        getAttachedView().setTitle(name);
        getAttachedView().hideProgress();
    }

    private static void logProfileUpdate(String addressBookId, String name) {
        Logger2.debug2(TAG, "New profile update: " + addressBookId);
    }

    private static void logProfileError(Throwable e) {
        Logger2.error(TAG, "Error in profile updates", e);
    }

    /**
     * chatId is not used; the chat is always looked up by the user's id.
     */
    private Observable<Chat> loadChat(String userId, String chatId) {
        return chatRepository.observeChatByJid(userId);
    }

    private void renderChat(Chat chat) {
        getAttachedView().bindChat(chat);
    }

    private static void logChatLoadError(Throwable e) {
        Logger2.error(TAG, "Error loading chat in profile fragment", e);
    }

    private void renderProfileData(String userId, ChatTitle chatTitle) {
        Logger2.debug2(TAG, "render " + userId + " " + chatTitle);
        getAttachedView().showUserNames(chatTitle);
    }

    private static void logRenderError(Throwable e) {
        Logger2.error(TAG, e.getLocalizedMessage(), e);
    }

    /**
     * A null chat sets up no change listener. Otherwise, throttled change ids from
     * dataNotification are matched against this chat's id, and each match reloads the chat on io
     * and hands it to onChatChanged.
     */
    private void listenForChatUpdates(Chat chat) {
        if (chat != null) {
            final long chatId = chat.getId();
            chatSubscription = ObservableThrottleKt.throttleClicks(dataNotification.chatIdSubject)
                    .filter(id -> ProfilePresenter2.isSameChatId(chatId, id))
                    .flatMap(id -> chatRepository.observeChat(id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(c -> onChatChanged(c),
                            e -> logChatChangeError(e));
        }
    }

    private static void logChatUpdateError(Throwable e) {
        Logger2.error(TAG, "Error listening for chat updates", e);
    }

    /**
     * With forbidden presence the chat title is kept, and its subtitle is blanked in place when
     * the contact state asks for it. Any other presence replaces the title with one built from
     * that presence.
     */
    private ChatTitle combinePresence
            (ChatTitle title, BuddyPresence presence, ProfileState profileState) {

        if (presence.getStatus() == BuddyPresence.Status.PRESENCE_FORBIDDEN) {
            if (profileState.resetSubtitle) {
                title.subtitle = "";
            }
            return title;

        } else {
            return presenceMapper.describePresence(presence);
        }
    }

    /**
     * Runs the mute change on the computation scheduler and only logs the outcome; the view is not
     * updated here.
     */
    public void setChatMuted(final Chat chat, final boolean muted) {
        chatMuteRepository.setChatMuted(chat, muted)
                .subscribeOn(Schedulers.computation())
                .subscribe(() -> logMuteChanged(),
                        e -> logMuteError(e));

    }

    private static void logMuteChanged() {
        Logger2.debug2(TAG, "User mute state changed");
    }

    private static void logMuteError(Throwable e) {
        Logger2.error(TAG, "Error changing chat mute state", e);
    }

    /**
     * Can also be called from outside to rerun, for this id, every pipeline that loadProfile
     * subscribed.
     */
    public void requestProfile(final String userId) {
        chatIdSubject.onNext(userId);
    }

    /**
     * Unboxes id and compares the numbers, so a chat id of 42 matches a Long of 42.
     */
    private static Boolean isSameChatId(final long chatId, final Long id) {
        return chatId == id;
    }

    /**
     * Feeds the changed chat's name back in as an id, so the profile, chat and title are reloaded.
     */
    private void onChatChanged(Chat c) {
        Logger2.debug2(TAG, "Got ChatChangeEvent jid: " + c.getName());
        chatIdSubject.onNext(c.getName());
    }

    private static void logChatChangeError(Throwable e) {
        Logger2.error(TAG, e.getLocalizedMessage(), e);
    }

    /**
     * Every view call goes through here, so a pipeline callback delivered after detach throws
     * instead of touching a missing view.
     */
    private ProfileView2 getAttachedView() {
        if (!isViewAttached()) {
            throw new IllegalStateException("View not attached!");
        }
        return super.getView();
    }

    /**
     * Connects the service with the application context rather than the host, and starts a contact
     * and history sync only when the preferences say one is needed.
     */
    public void initialize() {
        serviceLocator.connect(getAttachedView().getHostContext().getApplicationContext());
        if (featureFlags.isContactsSyncRequired()) {
            notificationManager.syncContactsAndHistory(false);
        }
    }

    @Override
    public void detachView(final boolean retainInstance) {
        // Both the separate chat listener and the composite are unsubscribed before the base
        // detach, so no callback reaches getAttachedView after the view is gone.
        if (chatSubscription != null) {
            chatSubscription.unsubscribe();
        }
        subscriptions.clear();
        super.detachView(retainInstance);
    }
}
