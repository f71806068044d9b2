/*
 * Dagger factory that supplies the ChatGateway half of DataModule's linked message queues. get()
 * resolves its six providers and has DataModule.wireQueues build the ChatDataManager and
 * ChatMessageDataManager pair on first use. It then returns the outboundQueue field. Used with
 * IncomingQueueFactory on the same DataModule, it yields a ChatGateway whose messages field points
 * to the store the other factory returns.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import javax.inject.Provider;

public final class MessageSenderFactory implements dagger.internal.Factory {
    /**
     * Shared owner of outboundQueue. wireQueues is a synchronized instance method, so concurrent
     * calls from both factories lock on this object and build the queues once.
     */
    private final DataModule dataModule;
    private final Provider<DataNotification> notificationProvider;
    private final Provider<MobileMessengerDaoSession> daoProvider;
    private final Provider<MessageChangeNotifier> appSettingsProvider;
    private final Provider<UserDataStore> repositoryProvider;
    private final Provider<PlaybackListener> schedulerProvider;
    private final Provider<UserPreferences> dispatcherProvider;

    private MessageSenderFactory(DataModule dataModule, Provider<DataNotification> notificationProvider, Provider<MobileMessengerDaoSession> daoProvider, Provider<MessageChangeNotifier> appSettingsProvider, Provider<UserDataStore> repositoryProvider, Provider<PlaybackListener> schedulerProvider, Provider<UserPreferences> dispatcherProvider) {
        this.dataModule = dataModule;
        this.notificationProvider = notificationProvider;
        this.daoProvider = daoProvider;
        this.appSettingsProvider = appSettingsProvider;
        this.repositoryProvider = repositoryProvider;
        this.schedulerProvider = schedulerProvider;
        this.dispatcherProvider = dispatcherProvider;
    }

    public static dagger.internal.Factory<ChatGateway> create(DataModule dataModule, Provider<DataNotification> provider, Provider<MobileMessengerDaoSession> provider2, Provider<MessageChangeNotifier> provider3, Provider<UserDataStore> provider4, Provider<PlaybackListener> provider5, Provider<UserPreferences> provider6) {
        return new MessageSenderFactory( dataModule, provider, provider2, provider3, provider4, provider5, provider6);
    }

    @Override
    public final Object get() {
        // The notification provider is resolved first and the other five follow in argument order,
        // all before wireQueues runs, whether or not the queues already exist.
        DataNotification notification = (DataNotification) this.notificationProvider.get();
        this.dataModule.wireQueues((MobileMessengerDaoSession) this.daoProvider.get(), notification, (MessageChangeNotifier) this.appSettingsProvider.get(), (UserDataStore) this.repositoryProvider.get(), (PlaybackListener) this.schedulerProvider.get(), (UserPreferences) this.dispatcherProvider.get());
        // outboundQueue is set only after inboundQueue and the back link are in place, so a
        // non-null value here is already wired to its inbound store.
        return (ChatGateway) dagger.internal.Preconditions.checkNotNull(this.dataModule.outboundQueue, "Cannot return null from a non-@Nullable @Provides method");
    }
}
