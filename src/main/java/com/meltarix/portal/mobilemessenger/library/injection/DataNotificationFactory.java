package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;

import javax.inject.Provider;

public final class DataNotificationFactory implements a.a.d_2 {
    private final Provider<Context> contextProvider;

    private DataNotificationFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static a.a.d_2<DataNotification> create(Provider<Context> provider) {
        return new DataNotificationFactory(provider);
    }

    @Override
    public final Object get() {
        // Each get() builds a new DataNotification from the current context; this factory keeps no
        // instance between calls.
        return (DataNotification) a.a.h.a(DataModule.provideDataNotification((Context) this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
