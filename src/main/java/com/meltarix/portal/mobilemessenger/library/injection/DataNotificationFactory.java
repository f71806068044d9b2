/*
 * Dagger factory for DataNotification. get() takes a Context from the held provider at call time
 * and passes it to DataModule.provideDataNotification, which constructs a new DataNotification.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;

import javax.inject.Provider;

public final class DataNotificationFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;

    private DataNotificationFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static dagger.internal.Factory<DataNotification> create(Provider<Context> provider) {
        return new DataNotificationFactory(provider);
    }

    @Override
    public final Object get() {
        // This factory caches nothing, so each get() builds a fresh DataNotification.
        return (DataNotification) dagger.internal.Preconditions.checkNotNull(DataModule.provideDataNotification((Context) this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
