/*
 * Drives the chat list screen: pages of chats from ChatRepository, live per-chat updates, dialog
 * requests from DialogSelector, history and profile syncs through services from ServiceConnection,
 * and chat deletion with rollback. attachView opens the live-update stream and detachView closes
 * only that stream, while start and the public actions add their work to one CompositeSubscription
 * that only detach cancels. Callbacks that touch the view check getView for null, since the view
 * can be detached while work is running. EventBus events about sync state end the view's loading
 * state.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryManager;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.DialogSelector;
import com.meltarix.portal.mobilemessenger.library.model.FlagState;
import com.meltarix.portal.mobilemessenger.library.model.ToggleState;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.view.ChatListObserver;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChatListPresenter extends MvpBasePresenter<ChatListObserver> implements Detachable {

    private static final String logTag = "a";
    private final ServiceConnection serviceLocator;
    public final EventBus eventBus;
    private final UserPreferences userSettings;
    private final SyncManager historySync;
    final ChatRepository chatRepository;
    final ChatNotificationManager notificationManager;
    private final DialogSelector eventStream;
    /**
     * Live-update subscription from attachView, kept apart from subscriptions so detaching the
     * view stops updates while other work continues.
     */
    private Subscription refreshSubscription;
    /**
     * Holds the subscriptions from start and the public actions. After detach unsubscribes it,
     * RxJava's CompositeSubscription unsubscribes anything added later at once, so work started
     * after detach does not run.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * dagger.Lazy defers creating the image loader until initPicasso calls get, which happens on
     * an io thread.
     */
    public final dagger.Lazy<ChatImageLoader> picassoProvider;

    @Inject
    public ChatListPresenter(final ServiceConnection serviceLocator,
                             final ChatRepository chatRepository,
                             final UserPreferences userSettings,
                             final SyncManager historySync,
                             final EventBus eventBus,
                             final ChatNotificationManager notificationManager,
                             final dagger.Lazy<ChatImageLoader> picassoProvider,
                             final DialogSelector eventStream) {
        this.serviceLocator = serviceLocator;
        this.chatRepository = chatRepository;
        this.userSettings = userSettings;
        this.historySync = historySync;
        this.eventBus = eventBus;
        this.notificationManager = notificationManager;
        this.picassoProvider = picassoProvider;
        this.eventStream = eventStream;
    }

    @Override
    public void attachView(final ChatListObserver view) {
        super.attachView(view);
        //Start listening for changes
        refreshSubscription = chatRepository.observeChatUpdates()
                .buffer(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .flatMap(new Func1<List<ChatListItem>, Observable<ChatListItem>>() {
                    @Override
                    public Observable<ChatListItem> call(final List<ChatListItem> items) {
                        // Updates are gathered in 300 ms windows on the computation scheduler and
                        // each window is split back into single items with duplicates dropped; for
                        // example updates A, B, A within one window emit A then B. An empty window
                        // emits nothing.
                        return toDistinctObservable(items);
                    }
                })
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ChatListItem>() {
                    @Override
                    public void call(final ChatListItem item) {
                        // Each item reaches the view on the main thread as a one-element list.
                        onChatReloaded(item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable e) {
                        onChatReloadError(e);
                    }
                });
    }

    public void start() {
        // EventBus throws if the same subscriber registers twice, so repeated start calls skip
        // registration; the dialog and image-loader subscriptions below are still added again on
        // each call.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Dialog requests are turned into view calls by handleDialog; stream errors are only
        // logged.
        subscriptions.add(eventStream.observeDialog()
                .subscribe(new Action1<DialogSelector.DialogType>() {
                    @Override
                    public void call(final DialogSelector.DialogType type) {
                        handleDialog(type);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        logError(throwable);
                    }
                }));

        subscriptions.add(
                Completable.fromAction(new Action0() {
                    @Override
                    public void call() {
                        // Binding the image loader runs on an io thread, and its outcome is only
                        // logged.
                        initPicasso();
                    }
                }).subscribeOn(Schedulers.io())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                onPicassoBound();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                onPicassoBindError(throwable);
                            }
                        }));
    }

    private void initPicasso() {
        // The first get creates the loader instance; later calls reuse it.
        picassoProvider.get().bind();
    }

    private static void onPicassoBound() {
        Logger2.verbose2(logTag, "binding to picasso succeeded");
    }

    private static void onPicassoBindError(final Throwable throwable) {
        Logger2.error(logTag, "binding to picasso failed", throwable);
    }

    private void handleDialog(DialogSelector.DialogType type) {
        // Requests that arrive while no view is attached are dropped, not queued; types other than
        // the three below are ignored.
        if (getView() == null) {
            return;
        }
        if (type == DialogSelector.DialogType.FEEDBACK) {
            getView().showFeedbackDialog();
        } else if (type == DialogSelector.DialogType.TIMEZONE) {
            getView().showTimeZoneDialog();
        } else if (type == DialogSelector.DialogType.CRASH) {
            getView().showOptInDialog();
        }
    }

    private static void logError(Throwable throwable) {
        Logger2.error(logTag, throwable.getLocalizedMessage(), throwable);
    }

    public void loadPage(final int page) {
        // The view enters its loading state before the request; showPage or onLoadPageError ends
        // it.
        if (getView() != null) {
            getView().onLoadStarted();
        }
        subscriptions.add(chatRepository.getChats(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ChatListItem>>() {
                    @Override
                    public void call(final List<ChatListItem> item) {
                        // The page number is passed along so an empty first page can be told apart
                        // from an empty later page.
                        showPage(page, item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        onLoadPageError(throwable);
                    }
                }));
    }

    private void showPage(final int page, final List<ChatListItem> item) {
        if (getView() != null) {
            // An empty first page is not rendered as a list: with an empty agenda sync version the
            // view shows the loading state, otherwise the content state. For example page 1 empty
            // with an empty version shows loading, while page 2 empty goes to onChatsRendered as
            // an empty list.
            if (item.isEmpty() && page == 1) {
                final String agendaSyncVersion = userSettings.getAgendaSyncVersion();
                if (agendaSyncVersion.isEmpty()) {
                    getView().showLoadingState();
                } else {
                    getView().showContentState();
                }
            } else {
                getView().onChatsRendered(item);
            }
        }

        Logger2.debug2(logTag, "refreshing page " + String.valueOf(page));
    }

    private void onLoadPageError(Throwable throwable) {
        logError(throwable);
        // An empty update ends the loading state the same way an empty later page does.
        if (getView() != null) {
            getView().onChatsRendered(Collections.<ChatListItem>emptyList());
        }
    }

    private static Observable<ChatListItem> toDistinctObservable(final List<ChatListItem> items) {
        // distinct keeps the first occurrence of each item by equals and hashCode and drops the
        // later ones within the same window.
        return Observable.from(items).distinct();
    }

    private void onChatReloaded(final ChatListItem item) {
        Logger2.debug2(logTag, "Chat reloaded: " + String.valueOf(item));
        if (this.getView() != null) {
            this.getView().onChatsRendered(Collections.singletonList(item));
        }
    }

    private void onChatReloadError(final Throwable throwable) {
        Logger2.debug2(logTag, "Failed to load updated chat");
        if (getView() != null) {
            getView();
        }
    }

    private void unsubscribeChatReload() {
        // Null before the first attachView.
        if (this.refreshSubscription != null) {
            this.refreshSubscription.unsubscribe();
        }
    }

    public void syncHistory() {
        // When a contacts sync is required, the combined contacts and history sync runs instead of
        // the plain history sync; the FlagState handler clears this flag again.
        if (this.userSettings.isContactsSyncRequired()) {
            historySync.syncContactsAndHistory(false);
        } else {
            // HistoryManager::sync runs inside doOnSuccess on the io thread, so an exception from
            // it goes to onHistorySyncError; without observeOn, both callbacks also run on the io
            // thread and only log.
            subscriptions.add(serviceLocator.getService(HistoryManager.class)
                    .doOnSuccess(HistoryManager::sync)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<HistoryManager>() {
                        @Override public void call(HistoryManager historyManager) {
                            onHistorySynced(historyManager);
                        }
                    }, new Action1<Throwable>() {
                        @Override public void call(Throwable throwable) {
                            onHistorySyncError(throwable);
                        }
                    }));
        }
    }

    private static void onHistorySynced(final HistoryManager historyManager) {
        Logger2.debug2(logTag, "History synced");
    }

    private static void onHistorySyncError(final Throwable throwable) {
        Logger2.debug(logTag, "History sync failed", throwable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ToggleState state) {
        // ThreadMode.MAIN delivers this event on the main thread, so the view is called directly.
        if (this.getView() != null) {
            this.getView();
            new SyncException();
            this.getView().onLoadCompleted();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final FlagState state) {
        // The flag is cleared even with no view attached, so the next syncHistory takes the plain
        // history path.
        userSettings.setContactsSyncRequired(false);
        if (this.getView() != null) {
            this.getView().onLoadCompleted();
        }
    }

    public static void triggerSync(final ServiceBinder serviceBinder) {
        serviceBinder.unbind();
    }

    public void deleteChat(final ChatListItem item) {
        // Deletion is optimistic: doOnSubscribe marks the chat deleted before leaving it, and
        // doOnError clears the mark. Because onErrorResumeNext sits above doOnError, a leave error
        // reaches doOnError only when recoverDelete also fails. For example, if the leave fails
        // but the chat is already gone locally, recovery completes, the mark stays and
        // onChatDeleted runs.
        subscriptions.add(chatRepository.leaveChat(item.chat.getName(), item.chat.getType())
                .onErrorResumeNext(new Func1<Throwable, Completable>() {
                    @Override
                    public Completable call(Throwable throwable) {
                        return recoverDelete(item, throwable);
                    }
                })
                .doOnSubscribe(new Action1<Subscription>() {
                    @Override
                    public void call(Subscription subscription) {
                        onDeleteStarted(item, subscription);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onDeleteError(item, throwable);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        onChatDeleted(item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onDeleteFailed(item, throwable);
                    }
                }));

    }

    /**
     * Reads the chat again by id: if it no longer exists the failed leave counts as success,
     * otherwise the original error is emitted again so the delete is rolled back.
     */
    private Completable recoverDelete(final ChatListItem item, Throwable throwable) {
        return chatRepository.getChat(item.chat.getId())
                .flatMap(new Func1<ChatListItem, Single<ChatListItem>>() {
                    @Override
                    public Single<ChatListItem> call(ChatListItem existing) {
                        return checkChatExists(item, throwable, existing);
                    }
                })
                .toCompletable();
    }

    private static Single<ChatListItem> checkChatExists(ChatListItem item, Throwable throwable, ChatListItem existing) {
        // A null lookup result means the chat no longer exists.
        if (existing == null) {
            return Single.just(item);
        } else {
            return Single.error(throwable);
        }
    }

    private void onDeleteStarted(final ChatListItem item, final Subscription subscription) {
        chatRepository.setChatDeleted(item.chat.getName(), true);
    }

    private void onDeleteError(final ChatListItem item, final Throwable throwable) {
        chatRepository.setChatDeleted(item.chat.getName(), false);
    }

    private void onChatDeleted(ChatListItem item) {
        Logger2.debug2(logTag, "Successfully deleted chat: " + String.valueOf(item));
        // Runs on the main thread after success, including recovered failures, and removes the
        // chat's notification by its name.
        this.notificationManager.dismissChat(item.chat.getName());
    }

    private void onDeleteFailed(final ChatListItem item, final Throwable throwable) {
        // With no view attached nothing is shown and the error is not logged.
        if (getView() != null) {
            Logger2.debug2(logTag, "Failed to delete chat: " + String.valueOf(item));
            getView().onRemovalCanceled(item);

            // The chat type string GROUP selects the group-chat error text; every other type gets
            // the general one.
            if ("GROUP".equals(item.chat.getType())) {
                getView().showError(R.plurals.msg_chatlist_error_deleting_group_chat);
            } else {
                getView().showError(R.plurals.msg_chatlist_error_deleting_chat);
            }
            Logger2.error(logTag, throwable.getLocalizedMessage(), throwable);
        }
    }

    @Override
    public void detachView(final boolean retainInstance) {
        // Only the live-update stream is tied to the view; work in the composite keeps running
        // until detach.
        this.unsubscribeChatReload();
        super.detachView(retainInstance);
    }

    @Override
    public void detach() {
        // Cancels all work from start and the public actions, and also the live-update stream,
        // which detachView may already have cancelled; unsubscribing twice has no further effect
        // in RxJava.
        subscriptions.unsubscribe();
        unsubscribeChatReload();
    }

    /**
     * Resolves the ProfileManager, loads the profile on an io thread, and on success tells the
     * view on the main thread that the chats changed; errors are only logged.
     */
    public final void syncProfile(final String userId) {
        subscriptions.add(
                serviceLocator.getService(ProfileManager.class)
                        .flatMapCompletable(new Func1<ProfileManager, Completable>() {
                            @Override
                            public Completable call(final ProfileManager profileManager) {
                                return syncUserProfile(userId, profileManager);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                onProfileSynced(userId);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                onProfileSyncError(userId, throwable);
                            }
                        }));
    }

    private void onProfileSynced(final String userId) {
        if (this.getView() != null) {
            // The view is told only when it is still attached; the success is logged either way.
            this.getView().onChatsChanged();
        }
        Logger2.debug2(logTag, userId + " profile sync success");
    }

    private static void onProfileSyncError(final String userId, final Throwable throwable) {
        Logger2.error(logTag, userId + " profile sync error", throwable);
    }

    /**
     * A userId that is not a JID fails at once with IllegalArgumentException, which ends up in
     * onProfileSyncError. Otherwise loadProfile runs with an empty key array when the Single
     * is subscribed.
     */
    private static Completable syncUserProfile(final String userId, final ProfileManager profileManager) {
        final ProfileKey[] profileKeys = {};
        // fromCallable defers loadProfile until subscription, which takes place on the io thread
        // set up in syncProfile.
        return (Chat.isJid(userId) ? Single.fromCallable(() -> {
            profileManager.loadProfile(userId, profileKeys);
            return userId;
        }) : Single.error(new IllegalArgumentException("userId is not a JID")))
                .toCompletable();
    }

    public static final class SyncException extends Throwable {
    }
}
