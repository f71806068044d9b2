/*
 * Supplies a NotificationBuilder through Dagger's Factory interface, choosing the concrete class
 * from the running platform's API level. The static create method captures seven providers, and
 * each get() call pulls one value from every provider and builds a new builder from them. API 26
 * and above yield an OreoNotificationBuilder, API 24 and 25 a NougatNotificationBuilder, and
 * anything lower a LegacyNotificationBuilder. The result passes through
 * Preconditions.checkNotNull, so a null would surface as a NullPointerException carrying the
 * @Provides message.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

public final class NotificationDispatcherFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;
    /**
     * The supplied types are not the ones these names suggest: builderProvider yields a
     * PinLockManager, deviceInfoProvider a MediaMimeTypes, userSessionProvider a UserPreferences
     * and soundPlayerProvider a TimeSource. get() relies only on the types, so keep the
     * constructor, create and get in the same parameter order.
     */
    private final Provider<PinLockManager> builderProvider;
    private final Provider<MediaMimeTypes> deviceInfoProvider;
    private final Provider<NotificationManager> notificationManagerProvider;
    private final Provider<NotificationPreferences> preferencesProvider;
    private final Provider<UserPreferences> userSessionProvider;
    private final Provider<TimeSource> soundPlayerProvider;

    private NotificationDispatcherFactory(Provider<Context> contextProvider,
                                         Provider<PinLockManager> builderProvider,
                                         Provider<MediaMimeTypes> deviceInfoProvider,
                                         Provider<NotificationManager> notificationManagerProvider,
                                         Provider<NotificationPreferences> preferencesProvider,
                                         Provider<UserPreferences> userSessionProvider,
                                         Provider<TimeSource> soundPlayerProvider) {
        this.contextProvider = contextProvider;
        this.builderProvider = builderProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.notificationManagerProvider = notificationManagerProvider;
        this.preferencesProvider = preferencesProvider;
        this.userSessionProvider = userSessionProvider;
        this.soundPlayerProvider = soundPlayerProvider;
    }

    /**
     * Returned as a Factory typed to NotificationBuilder; each parameter is stored one-to-one, in
     * the order the private constructor takes them.
     */
    public static dagger.internal.Factory<NotificationBuilder> create(Provider<Context> contextProvider,
                                                          Provider<PinLockManager> builderProvider,
                                                          Provider<MediaMimeTypes> deviceInfoProvider,
                                                          Provider<NotificationManager> notificationManagerProvider,
                                                          Provider<NotificationPreferences> preferencesProvider,
                                                          Provider<UserPreferences> userSessionProvider,
                                                          Provider<TimeSource> soundPlayerProvider) {
        return new NotificationDispatcherFactory(contextProvider, builderProvider, deviceInfoProvider, notificationManagerProvider, preferencesProvider, userSessionProvider, soundPlayerProvider);
    }

    @Override
    public final Object get() {
        // All seven providers are queried before the version check, so values the chosen builder
        // ignores are still obtained. On API 24, for example, the NotificationManager is fetched
        // but NougatNotificationBuilder is not given it, and below 24 neither it nor the
        // UserPreferences is passed on.
        Context context = this.contextProvider.get();
        PinLockManager pinLockManager = this.builderProvider.get();
        MediaMimeTypes mediaMimeTypes = this.deviceInfoProvider.get();
        NotificationManager notificationManager = this.notificationManagerProvider.get();
        NotificationPreferences preferences = this.preferencesProvider.get();
        UserPreferences userPreferences = this.userSessionProvider.get();
        TimeSource timeSource = this.soundPlayerProvider.get();
        // pick the builder matching the platform's notification features
        return (NotificationBuilder) dagger.internal.Preconditions.checkNotNull(Build.VERSION.SDK_INT >= 26 ? new OreoNotificationBuilder(context, pinLockManager, mediaMimeTypes, preferences, notificationManager, userPreferences, timeSource) : Build.VERSION.SDK_INT >= 24 ? new NougatNotificationBuilder(context, pinLockManager, mediaMimeTypes, preferences, userPreferences, timeSource) : new LegacyNotificationBuilder(context, pinLockManager, mediaMimeTypes, preferences, timeSource), "Cannot return null from a non-@Nullable @Provides method");
    }
}
