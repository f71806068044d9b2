package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class MessageDaoFactory implements a.a.d_2 {
    private final Provider<SqlCipherDatabase> databaseProvider;

    private MessageDaoFactory(Provider<SqlCipherDatabase> databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public static a.a.d_2<MobileMessengerDaoSession> create(Provider<SqlCipherDatabase> provider) {
        return new MessageDaoFactory( provider);
    }

    @Override
    public final Object get() {
        // Each call asks the database provider again and opens a new DAO session on it through
        // DaoMaster; no session is reused here.
        return (MobileMessengerDaoSession) a.a.h.a(DataModule.provideMessageDao((SqlCipherDatabase) this.databaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
