/*
 * Dagger factory for the MessageChangeNotifier binding. It holds no state, so create() hands out
 * one shared instance, and each get() calls DataModule.provideAppSettings for a new notifier.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;

public final class AppSettingsFactory implements dagger.internal.Factory {
    private static final AppSettingsFactory INSTANCE = new AppSettingsFactory();

    public static dagger.internal.Factory<MessageChangeNotifier> create() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return (MessageChangeNotifier) dagger.internal.Preconditions.checkNotNull(DataModule.provideAppSettings(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
