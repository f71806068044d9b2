/*
 * Dagger factory for the GatewayDataContract binding. get() takes a DAO session and a
 * TransactionRunner from its providers and hands them to DataModule.provideMessageQueryGateway,
 * which builds a HistoryLogStore.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.GatewayDataContract;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class SortGatewayFactory implements dagger.internal.Factory {
    private final Provider<MobileMessengerDaoSession> daoProvider;
    /**
     * The TransactionRunner binding is unscoped in DataModule, so this provider can hand out a new
     * DatabaseTransactionRunner on each get().
     */
    private final Provider<TransactionRunner> sortOrderProvider;

    private SortGatewayFactory(Provider<MobileMessengerDaoSession> daoProvider, Provider<TransactionRunner> sortOrderProvider) {
        this.daoProvider = daoProvider;
        this.sortOrderProvider = sortOrderProvider;
    }

    public static dagger.internal.Factory<GatewayDataContract> create(Provider<MobileMessengerDaoSession> provider, Provider<TransactionRunner> provider2) {
        return new SortGatewayFactory( provider, provider2);
    }

    @Override
    public final Object get() {
        // Each call builds a new HistoryLogStore, and nothing is kept between calls.
        return (GatewayDataContract) dagger.internal.Preconditions.checkNotNull(DataModule.provideMessageQueryGateway((MobileMessengerDaoSession) this.daoProvider.get(), (TransactionRunner) this.sortOrderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
