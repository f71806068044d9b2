/*
 * Dagger factory for the UserDataStore binding. get() resolves a DAO session and then a
 * DataNotification and passes both to DataModule.provideMessageRepository, which builds a
 * UserDataManager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class MessageRepositoryFactory implements dagger.internal.Factory {
    private final Provider<MobileMessengerDaoSession> daoProvider;
    /**
     * Provider of the DataNotification that the UserDataManager is constructed with. It is
     * resolved on each get().
     */
    private final Provider<DataNotification> notificationProvider;

    private MessageRepositoryFactory(Provider<MobileMessengerDaoSession> daoProvider, Provider<DataNotification> notificationProvider) {
        this.daoProvider = daoProvider;
        this.notificationProvider = notificationProvider;
    }

    public static dagger.internal.Factory<UserDataStore> create(Provider<MobileMessengerDaoSession> provider, Provider<DataNotification> provider2) {
        return new MessageRepositoryFactory( provider, provider2);
    }

    @Override
    public final Object get() {
        // No instance is kept here, so each call returns a new UserDataManager. The
        // NullPointerException check follows Dagger's rule for non-@Nullable @Provides methods.
        return (UserDataStore) dagger.internal.Preconditions.checkNotNull(DataModule.provideMessageRepository((MobileMessengerDaoSession) this.daoProvider.get(), (DataNotification) this.notificationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
