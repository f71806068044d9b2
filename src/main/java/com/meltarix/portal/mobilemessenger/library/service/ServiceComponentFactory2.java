/*
 * Dagger factory that builds a new ServerConnection each time get is called, taking one value from
 * each of its nineteen providers. create only stores the providers and resolves none of them. All
 * dependency lookup happens in get, in the order the constructor arguments are listed. Because the
 * class implements the raw Factory type, get is declared to return Object, while create returns
 * the instance typed as Factory<ServerConnection> for callers.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.storage.ForegroundActivityTracker;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.sync2.OnlineStatusSync;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import dagger.internal.Factory;
import org.greenrobot.eventbus.EventBus;

/**
 * Creates {@link ServerConnection} instances from the providers of its dependencies.
 */
public final class ServiceComponentFactory2 implements Factory {
    /**
     * Repository typed for CursorLoader and Cursor, the same types used by the Android loader
     * framework this module imports.
     */
    private final Provider<ChatRepository<CursorLoader, Cursor>> chatRepositoryProvider;
    private final Provider<Context> contextProvider;
    private final Provider<UserDataStore> userDataStoreProvider;
    private final Provider<ChatGateway> chatGatewayProvider;
    /**
     * SyncManager is built through its own provider and is resolved only when get is called.
     */
    private final Provider<SyncManager> syncManagerProvider;
    private final Provider<AppInfo> appInfoProvider;
    private final Provider<UserPreferences> userPreferencesProvider;
    private final Provider<MailAccountLookup> mailAccountLookupProvider;
    private final Provider<ConnectionHelper> connectionHelperProvider;
    private final Provider<TokenProvider> tokenProviderProvider;
    private final Provider<EventBus> eventBusProvider;
    private final Provider<ChatNotificationManager> chatNotificationManagerProvider;
    private final Provider<TrackingInfo> trackingInfoProvider;
    /**
     * This provider yields a JobManagerProvider object. get calls it once and passes that object
     * on; it does not resolve what the JobManagerProvider itself supplies.
     */
    private final Provider<JobManagerProvider> jobManagerProviderProvider;
    private final Provider<CacheCleanupTask> cacheCleanupTaskProvider;
    private final Provider<ForegroundActivityTracker> foregroundActivityTrackerProvider;
    private final Provider<ChatService> chatServiceProvider;
    private final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;
    /**
     * Map from class to OnlineStatusSync. It is passed to ServerConnection as the last argument.
     */
    private final Provider<Map<Class<?>, OnlineStatusSync>> clientProvidersProvider;

    /**
     * Private, so instances are made only through create. The parameters are stored unchanged,
     * without null checks, so a null provider shows up only later, when get is called.
     */
    private ServiceComponentFactory2(Provider<ChatRepository<CursorLoader, Cursor>> chatRepositoryProvider,
            Provider<Context> contextProvider, Provider<UserDataStore> userDataStoreProvider,
            Provider<ChatGateway> chatGatewayProvider, Provider<SyncManager> syncManagerProvider,
            Provider<AppInfo> appInfoProvider,
            Provider<UserPreferences> userPreferencesProvider,
            Provider<MailAccountLookup> mailAccountLookupProvider, Provider<ConnectionHelper> connectionHelperProvider,
            Provider<TokenProvider> tokenProviderProvider, Provider<EventBus> eventBusProvider,
            Provider<ChatNotificationManager> chatNotificationManagerProvider,
            Provider<TrackingInfo> trackingInfoProvider, Provider<JobManagerProvider> jobManagerProviderProvider,
            Provider<CacheCleanupTask> cacheCleanupTaskProvider,
            Provider<ForegroundActivityTracker> foregroundActivityTrackerProvider,
            Provider<ChatService> chatServiceProvider, Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
            Provider<Map<Class<?>, OnlineStatusSync>> clientProvidersProvider) {
        this.chatRepositoryProvider = chatRepositoryProvider;
        this.contextProvider = contextProvider;
        this.userDataStoreProvider = userDataStoreProvider;
        this.chatGatewayProvider = chatGatewayProvider;
        this.syncManagerProvider = syncManagerProvider;
        this.appInfoProvider = appInfoProvider;
        this.userPreferencesProvider = userPreferencesProvider;
        this.mailAccountLookupProvider = mailAccountLookupProvider;
        this.connectionHelperProvider = connectionHelperProvider;
        this.tokenProviderProvider = tokenProviderProvider;
        this.eventBusProvider = eventBusProvider;
        this.chatNotificationManagerProvider = chatNotificationManagerProvider;
        this.trackingInfoProvider = trackingInfoProvider;
        this.jobManagerProviderProvider = jobManagerProviderProvider;
        this.cacheCleanupTaskProvider = cacheCleanupTaskProvider;
        this.foregroundActivityTrackerProvider = foregroundActivityTrackerProvider;
        this.chatServiceProvider = chatServiceProvider;
        this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
        this.clientProvidersProvider = clientProvidersProvider;
    }

    /**
     * Static entry point with the same parameter list as the constructor. It returns the factory
     * without calling any provider, so building the factory never triggers dependency creation.
     */
    public static Factory<ServerConnection> create(Provider<ChatRepository<CursorLoader, Cursor>> chatRepositoryProvider,
            Provider<Context> contextProvider, Provider<UserDataStore> userDataStoreProvider,
            Provider<ChatGateway> chatGatewayProvider, Provider<SyncManager> syncManagerProvider,
            Provider<AppInfo> appInfoProvider,
            Provider<UserPreferences> userPreferencesProvider,
            Provider<MailAccountLookup> mailAccountLookupProvider, Provider<ConnectionHelper> connectionHelperProvider,
            Provider<TokenProvider> tokenProviderProvider, Provider<EventBus> eventBusProvider,
            Provider<ChatNotificationManager> chatNotificationManagerProvider,
            Provider<TrackingInfo> trackingInfoProvider, Provider<JobManagerProvider> jobManagerProviderProvider,
            Provider<CacheCleanupTask> cacheCleanupTaskProvider,
            Provider<ForegroundActivityTracker> foregroundActivityTrackerProvider,
            Provider<ChatService> chatServiceProvider,
            Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
            Provider<Map<Class<?>, OnlineStatusSync>> clientProvidersProvider) {
        return new ServiceComponentFactory2(chatRepositoryProvider, contextProvider, userDataStoreProvider,
                chatGatewayProvider, syncManagerProvider, appInfoProvider, userPreferencesProvider,
                mailAccountLookupProvider, connectionHelperProvider, tokenProviderProvider, eventBusProvider,
                chatNotificationManagerProvider, trackingInfoProvider, jobManagerProviderProvider,
                cacheCleanupTaskProvider, foregroundActivityTrackerProvider, chatServiceProvider,
                scheduledExecutorServiceProvider, clientProvidersProvider);
    }

    @Override
    public final Object get() {
        // Java evaluates these arguments left to right, so the chat repository provider is called
        // first and the client map provider last. If any provider throws, the later ones are not
        // called and no ServerConnection is built. Each call to get builds a new ServerConnection.
        // Whether the dependencies are shared between connections depends on how each provider is
        // scoped.
        return new ServerConnection(chatRepositoryProvider.get(), contextProvider.get(), userDataStoreProvider.get(),
                chatGatewayProvider.get(), syncManagerProvider.get(), appInfoProvider.get(),
                userPreferencesProvider.get(), mailAccountLookupProvider.get(), connectionHelperProvider.get(),
                tokenProviderProvider.get(), eventBusProvider.get(), chatNotificationManagerProvider.get(),
                trackingInfoProvider.get(), jobManagerProviderProvider.get(), cacheCleanupTaskProvider.get(),
                foregroundActivityTrackerProvider.get(), chatServiceProvider.get(),
                scheduledExecutorServiceProvider.get(), clientProvidersProvider.get());
    }
}
