/*
 * Dagger factory for the RealEmotionStore binding. get() resolves a Context, a DAO session and a
 * DataNotification, in that order, and passes them to DataModule.provideNotificationService, which
 * builds a RealEmotionDatabaseStore over them.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;

import javax.inject.Provider;

public final class NotificationServiceFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;
    private final Provider<MobileMessengerDaoSession> daoProvider;
    private final Provider<DataNotification> notificationProvider;

    private NotificationServiceFactory(Provider<Context> contextProvider, Provider<MobileMessengerDaoSession> daoProvider, Provider<DataNotification> notificationProvider) {
        this.contextProvider = contextProvider;
        this.daoProvider = daoProvider;
        this.notificationProvider = notificationProvider;
    }

    public static dagger.internal.Factory<RealEmotionStore> create(Provider<Context> provider, Provider<MobileMessengerDaoSession> provider2, Provider<DataNotification> provider3) {
        return new NotificationServiceFactory( provider, provider2, provider3);
    }

    @Override
    public final Object get() {
        // Nothing is cached here, so each get() builds a new store. A null result would raise
        // NullPointerException with the given message instead of being returned.
        return (RealEmotionStore) dagger.internal.Preconditions.checkNotNull(DataModule.provideNotificationService((Context) this.contextProvider.get(), (MobileMessengerDaoSession) this.daoProvider.get(), (DataNotification) this.notificationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
