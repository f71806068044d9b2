/*
 * Dagger factory for the ChatRepository that produces CursorLoader and Cursor results. get()
 * resolves five providers and passes them to DataModule.provideQueryGateway, which builds a
 * ContactQueryManager. Two of those inputs are the outbound ChatGateway and the inbound
 * ChatMessageStore, so the repository depends on the queue pair that DataModule.wireQueues
 * creates.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class QueryGatewayFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;
    private final Provider<MobileMessengerDaoSession> daoProvider;
    /**
     * Outbound and inbound queue providers. When they are backed by MessageSenderFactory and
     * IncomingQueueFactory on one DataModule, they return the two linked halves.
     */
    private final Provider<ChatGateway> outboundQueueProvider;
    private final Provider<ChatMessageStore> inboundQueueProvider;
    private final Provider<UserDataStore> repositoryProvider;

    private QueryGatewayFactory(Provider<Context> contextProvider, Provider<MobileMessengerDaoSession> daoProvider, Provider<ChatGateway> outboundQueueProvider, Provider<ChatMessageStore> inboundQueueProvider, Provider<UserDataStore> repositoryProvider) {
        this.contextProvider = contextProvider;
        this.daoProvider = daoProvider;
        this.outboundQueueProvider = outboundQueueProvider;
        this.inboundQueueProvider = inboundQueueProvider;
        this.repositoryProvider = repositoryProvider;
    }

    public static dagger.internal.Factory<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> create(Provider<Context> provider, Provider<MobileMessengerDaoSession> provider2, Provider<ChatGateway> provider3, Provider<ChatMessageStore> provider4, Provider<UserDataStore> provider5) {
        return new QueryGatewayFactory( provider, provider2, provider3, provider4, provider5);
    }

    @Override
    public final Object get() {
        // Java evaluates arguments left to right, so the outbound queue is requested before the
        // inbound one. On a DataModule whose queues are still null, that outbound request is the
        // one that makes wireQueues build both.
        return (ChatRepository) dagger.internal.Preconditions.checkNotNull(DataModule.provideQueryGateway((Context) this.contextProvider.get(), (MobileMessengerDaoSession) this.daoProvider.get(), (ChatGateway) this.outboundQueueProvider.get(), (ChatMessageStore) this.inboundQueueProvider.get(), (UserDataStore) this.repositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
