/*
 * Supplies the platform NotificationManager to Dagger by looking up the system service named
 * "notification" on the injected Context each time get() is called.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Provider;

public final class NotificationManagerFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;

    private NotificationManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static dagger.internal.Factory<NotificationManager> create(Provider<Context> contextProvider) {
        return new NotificationManagerFactory(contextProvider);
    }

    @Override
    public final Object get() {
        // getSystemService returns Object, hence the cast; checkNotNull turns a null result into a
        // NullPointerException.
        return (NotificationManager) dagger.internal.Preconditions.checkNotNull((NotificationManager) this.contextProvider.get().getSystemService("notification"), "Cannot return null from a non-@Nullable @Provides method");
    }
}
