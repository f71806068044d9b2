/*
 * Dagger factory for the DAO session. get() takes the SqlCipherDatabase from its provider and
 * passes it to DataModule.provideMessageDao, which opens a new session through a DaoMaster.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class MessageDaoFactory implements dagger.internal.Factory {
    private final Provider<SqlCipherDatabase> databaseProvider;

    private MessageDaoFactory(Provider<SqlCipherDatabase> databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public static dagger.internal.Factory<MobileMessengerDaoSession> create(Provider<SqlCipherDatabase> provider) {
        return new MessageDaoFactory( provider);
    }

    @Override
    public final Object get() {
        // Calling get() twice creates two sessions over whatever database the provider returns.
        return (MobileMessengerDaoSession) dagger.internal.Preconditions.checkNotNull(DataModule.provideMessageDao((SqlCipherDatabase) this.databaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
