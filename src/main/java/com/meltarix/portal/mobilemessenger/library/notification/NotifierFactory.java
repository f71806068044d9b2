/*
 * Builds a ChatNotificationManager for Dagger from eight injected providers. create stores the
 * providers, and each get() call pulls one value from every provider and passes them straight to
 * the ChatNotificationManager constructor, so each call produces a new instance. The
 * NotificationManagerCompat, NotificationBuilder and NotificationPreferences inputs are the types
 * produced by NotificationManagerCompatFactory, NotificationDispatcherFactory and
 * PreferencesStoreFactory in this package. A null result would be reported by checkNotNull as a
 * NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;

public final class NotifierFactory implements dagger.internal.Factory {
    private final Provider<androidx.core.app.NotificationManagerCompat> notificationManagerCompatProvider;
    /**
     * dispatcherProvider supplies a NotificationBuilder, gatewayConnectionProvider a ChatGateway,
     * notificationStoreProvider a DisplayNameResolver, userSessionProvider a UserPreferences,
     * soundPlayerProvider a TimeSource and formatterProvider a ChatDisplayProvider.
     */
    private final Provider<NotificationBuilder> dispatcherProvider;
    private final Provider<NotificationPreferences> notificationPreferencesProvider;
    private final Provider<ChatGateway> gatewayConnectionProvider;
    private final Provider<DisplayNameResolver> notificationStoreProvider;
    private final Provider<UserPreferences> userSessionProvider;
    private final Provider<TimeSource> soundPlayerProvider;
    private final Provider<ChatDisplayProvider> formatterProvider;

    private NotifierFactory(Provider<androidx.core.app.NotificationManagerCompat> notificationManagerCompatProvider,
                           Provider<NotificationBuilder> dispatcherProvider,
                           Provider<NotificationPreferences> notificationPreferencesProvider,
                           Provider<ChatGateway> gatewayConnectionProvider,
                           Provider<DisplayNameResolver> notificationStoreProvider,
                           Provider<UserPreferences> userSessionProvider,
                           Provider<TimeSource> soundPlayerProvider,
                           Provider<ChatDisplayProvider> formatterProvider) {
        this.notificationManagerCompatProvider = notificationManagerCompatProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.notificationPreferencesProvider = notificationPreferencesProvider;
        this.gatewayConnectionProvider = gatewayConnectionProvider;
        this.notificationStoreProvider = notificationStoreProvider;
        this.userSessionProvider = userSessionProvider;
        this.soundPlayerProvider = soundPlayerProvider;
        this.formatterProvider = formatterProvider;
    }

    /**
     * The parameter order matches the private constructor. Because all eight provider types
     * differ, putting two arguments in the wrong order would fail to compile rather than silently
     * swap values.
     */
    public static dagger.internal.Factory<ChatNotificationManager> create(
            Provider<androidx.core.app.NotificationManagerCompat> notificationManagerCompatProvider,
            Provider<NotificationBuilder> dispatcherProvider,
            Provider<NotificationPreferences> notificationPreferencesProvider,
            Provider<ChatGateway> gatewayConnectionProvider,
            Provider<DisplayNameResolver> notificationStoreProvider,
            Provider<UserPreferences> userSessionProvider,
            Provider<TimeSource> soundPlayerProvider,
            Provider<ChatDisplayProvider> formatterProvider) {
        return new NotifierFactory(notificationManagerCompatProvider, dispatcherProvider, notificationPreferencesProvider, gatewayConnectionProvider, notificationStoreProvider, userSessionProvider, soundPlayerProvider, formatterProvider);
    }

    @Override
    public final Object get() {
        // Java evaluates the arguments left to right, so the providers are queried in field order,
        // and any side effect of obtaining one value happens before the next is requested.
        return (ChatNotificationManager) dagger.internal.Preconditions.checkNotNull(new ChatNotificationManager(this.notificationManagerCompatProvider.get(), this.dispatcherProvider.get(), this.notificationPreferencesProvider.get(), this.gatewayConnectionProvider.get(), this.notificationStoreProvider.get(), this.userSessionProvider.get(), this.soundPlayerProvider.get(), this.formatterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
