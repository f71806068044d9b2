/*
 * Dagger factory that supplies the ChatMessageStore held by DataModule. get() resolves all six
 * dependency providers, calls DataModule.wireQueues and returns the inboundQueue field that call
 * fills. wireQueues builds both queues only on first use. So this factory and
 * MessageSenderFactory, sharing one DataModule, hand out the two halves of the same linked pair
 * whichever is asked first.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import javax.inject.Provider;

public final class IncomingQueueFactory implements dagger.internal.Factory {
    /**
     * Owner of the shared queue fields. It has to be the same DataModule instance
     * MessageSenderFactory uses for the two returned queues to be linked.
     */
    private final DataModule dataModule;
    private final Provider<DataNotification> notificationProvider;
    private final Provider<MobileMessengerDaoSession> daoProvider;
    private final Provider<MessageChangeNotifier> appSettingsProvider;
    private final Provider<UserDataStore> repositoryProvider;
    private final Provider<PlaybackListener> schedulerProvider;
    private final Provider<UserPreferences> dispatcherProvider;

    private IncomingQueueFactory(DataModule dataModule, Provider<DataNotification> notificationProvider, Provider<MobileMessengerDaoSession> daoProvider, Provider<MessageChangeNotifier> appSettingsProvider, Provider<UserDataStore> repositoryProvider, Provider<PlaybackListener> schedulerProvider, Provider<UserPreferences> dispatcherProvider) {
        this.dataModule = dataModule;
        this.notificationProvider = notificationProvider;
        this.daoProvider = daoProvider;
        this.appSettingsProvider = appSettingsProvider;
        this.repositoryProvider = repositoryProvider;
        this.schedulerProvider = schedulerProvider;
        this.dispatcherProvider = dispatcherProvider;
    }

    public static dagger.internal.Factory<ChatMessageStore> create(DataModule dataModule, Provider<DataNotification> provider, Provider<MobileMessengerDaoSession> provider2, Provider<MessageChangeNotifier> provider3, Provider<UserDataStore> provider4, Provider<PlaybackListener> provider5, Provider<UserPreferences> provider6) {
        return new IncomingQueueFactory( dataModule, provider, provider2, provider3, provider4, provider5, provider6);
    }

    @Override
    public final Object get() {
        // Every provider is resolved on each call, even when the queues already exist and
        // wireQueues ignores the values. Any side effects of those providers therefore still
        // happen.
        DataNotification notification = (DataNotification) this.notificationProvider.get();
        this.dataModule.wireQueues((MobileMessengerDaoSession) this.daoProvider.get(), notification, (MessageChangeNotifier) this.appSettingsProvider.get(), (UserDataStore) this.repositoryProvider.get(), (PlaybackListener) this.schedulerProvider.get(), (UserPreferences) this.dispatcherProvider.get());
        // Example: if MessageSenderFactory.get() ran first, wireQueues here skips building, and
        // this returns the ChatMessageDataManager created during that earlier call.
        return (ChatMessageStore) dagger.internal.Preconditions.checkNotNull(this.dataModule.inboundQueue, "Cannot return null from a non-@Nullable @Provides method");
    }
}
