/*
 * Dagger factory that builds a new NotificationIdFactory on each get() from the two injected
 * providers; newInstance does the same from given values.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import androidx.core.app.NotificationManagerCompat;

import javax.inject.Provider;

public final class NotificationIdFactoryProvider implements dagger.internal.Factory {
    private Provider<NotificationManagerCompat> notificationManagerProvider;

    private Provider<NotificationBuilder> notificationBuilderProvider;

    public NotificationIdFactoryProvider(Provider<NotificationManagerCompat> notificationManagerProvider,
            Provider<NotificationBuilder> notificationBuilderProvider) {
        this.notificationManagerProvider = notificationManagerProvider;
        this.notificationBuilderProvider = notificationBuilderProvider;
    }

    @Override
    public final Object get() {
        // Nothing is cached: every call asks both providers and constructs a fresh instance.
        return
                new NotificationIdFactory(
                        notificationManagerProvider.get(),
                        notificationBuilderProvider.get()
                );
    }

    public static NotificationIdFactory newInstance(NotificationManagerCompat notificationManager,
            Object notificationBuilder) {
        // The cast throws ClassCastException when the argument is not a NotificationBuilder.
        return new NotificationIdFactory(notificationManager, (NotificationBuilder) notificationBuilder);
    }
}
