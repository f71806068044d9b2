/*
 * Supplies the chat-list screen's objects to Dagger: a list that indexes chat items by chat id,
 * the list adapter, the chat repository, the presenter and a DialogSelector. Only
 * provideChatAdapter reads module state, the Activity given to the constructor, so the other
 * methods are static and the factories in this package call them without a module instance. The
 * repository feeds both the DialogSelector and the presenter, and the selector is then handed to
 * the presenter as its sender. The presenter is the one object looked up in a ComponentRegistry
 * before anything new is built.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.app.Activity;
import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepositoryImpl;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.DialogSelector;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.presenter.ChatListPresenter;
import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import org.greenrobot.eventbus.EventBus;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

@Module
public final class ActivityModule {
    /**
     * Held for the whole life of the module; provideChatAdapter derives the adapter's context from
     * it on every call.
     */
    private final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new list. The key lambda dereferences item.chat, so an item whose chat is
     * null fails when its key is taken.
     */
    @Provides
    static SortedIndexList<ChatListItem> provideIdMapper() {
        return new SortedIndexList<>((item) -> item.chat.getId());
    }

    /**
     * This is an instance method because it needs the activity. The image loader arrives as a
     * Lazy, so it is created only when the adapter first calls get on it, not when the adapter is
     * built.
     */
    @Provides
    final ChatListAdapter provideChatAdapter(
            TimeSource session,
            UserPreferences store,
            Lazy<ChatImageLoader> listener,
            AvatarLoader clock,
            DateFormatter resolver,
            MediaMimeTypes analytics) {

        // The adapter gets the context returned by MessengerUtils.getThemedContext, not the raw
        // activity.
        Context themedContext = MessengerUtils.getThemedContext(activity);
        return new ChatListAdapter(themedContext, session, store, listener, clock, resolver, analytics);
    }

    @Provides
    static ChatRepository provideMessageSource(
            ChatGateway provider,
            DisplayNameResolver dataSource,
            ChatDisplayProvider sync,
            UserPreferences clock,
            UserDataStore prefs,
            ChatMessageStore account,
            PlaybackListener cache,
            DataNotification notification,
            MessageChangeNotifier mailbox,
            ServiceConnection job) {

        // A new ChatRepositoryImpl is built on every call, with the arguments passed by position
        // in this method's parameter order.
        return new ChatRepositoryImpl(provider, dataSource, sync, clock, prefs, account, cache, notification, mailbox, job);
    }

    @Provides
    static ChatListPresenter provideNotificationHandler(
            ServiceConnection job,
            ComponentRegistry registry,
            SyncManager scheduler,
            ChatRepository repo,
            UserPreferences store,
            EventBus bus,
            ChatNotificationManager network,
            Lazy<ChatImageLoader> listener,
            DialogSelector sender) {

        // Reuse the presenter kept in the registry, creating and registering one only if absent.
        ChatListPresenter handler = registry.get(ChatListPresenter.class);
        // When a presenter is already registered, all arguments except registry go unused, so
        // dependencies passed on later calls never reach the stored presenter.
        if (handler == null) {
            handler = new ChatListPresenter(job, repo, store, scheduler, bus, network, listener, sender);
            registry.register(handler);
        }
        return handler;
    }

    /**
     * Takes a ChatRepository, as the presenter does. provideNotificationHandler receives the
     * result as its sender argument.
     */
    @Provides
    static DialogSelector provideSender(
            ChatRepository repo,
            UserPreferences store,
            OptInDialogHost helper) {

        return new DialogSelector(repo, store, helper);
    }
}
