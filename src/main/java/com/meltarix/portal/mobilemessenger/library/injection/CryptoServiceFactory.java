/*
 * Dagger factory that builds the CryptoDatabase binding from the DAO session. get() pulls a
 * session from the held provider and passes it to DataModule.provideCryptoService, which wraps it
 * in a CryptoStore.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.crypto.CryptoDatabase;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class CryptoServiceFactory implements dagger.internal.Factory {
    private final Provider<MobileMessengerDaoSession> daoProvider;

    private CryptoServiceFactory(Provider<MobileMessengerDaoSession> daoProvider) {
        this.daoProvider = daoProvider;
    }

    public static dagger.internal.Factory<CryptoDatabase> create(Provider<MobileMessengerDaoSession> provider) {
        return new CryptoServiceFactory( provider);
    }

    @Override
    public final Object get() {
        // Nothing is cached here, so each get() asks the provider for a session and makes a new
        // CryptoStore.
        return (CryptoDatabase) dagger.internal.Preconditions.checkNotNull(DataModule.provideCryptoService((MobileMessengerDaoSession) this.daoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
