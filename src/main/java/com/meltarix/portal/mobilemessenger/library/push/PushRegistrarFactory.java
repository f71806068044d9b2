/*
 * Dagger factory for PushRegistrar that holds one Provider per constructor argument. get() builds
 * a new registrar on every call, asking each provider for its value in the constructor's order.
 * newInstance builds one from values already in hand, without any provider. Both can reach
 * PushRegistrar's package-private constructor because they share its package.
 */
package com.meltarix.portal.mobilemessenger.library.push;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

/**
 * Builds {@link PushRegistrar}.
 */
public final class PushRegistrarFactory implements dagger.internal.Factory {
    /**
     * The providers are read on every get(), so whether a dependency is shared or newly created is
     * decided by its provider, not here.
     */
    private Provider<Context> contextProvider;
    private Provider<UserPreferences> userPreferencesProvider;
    private Provider<AppInfo> appInfoProvider;
    private Provider<PushRegistrationStore> pushRegistrationStoreProvider;
    private Provider<ServiceConnection> serviceConnectionProvider;
    private Provider<ContactStore> contactStoreProvider;
    private Provider<TimeSource> clockProvider;

    public PushRegistrarFactory(Provider<Context> contextProvider,
            Provider<UserPreferences> userPreferencesProvider,
            Provider<AppInfo> appInfoProvider,
            Provider<PushRegistrationStore> pushRegistrationStoreProvider,
            Provider<ServiceConnection> serviceConnectionProvider,
            Provider<ContactStore> contactStoreProvider,
            Provider<TimeSource> clockProvider) {
        this.contextProvider = contextProvider;
        this.userPreferencesProvider = userPreferencesProvider;
        this.appInfoProvider = appInfoProvider;
        this.pushRegistrationStoreProvider = pushRegistrationStoreProvider;
        this.serviceConnectionProvider = serviceConnectionProvider;
        this.contactStoreProvider = contactStoreProvider;
        this.clockProvider = clockProvider;
    }

    /**
     * Lets code that already holds every dependency build a registrar without wrapping each one in
     * a Provider.
     */
    public static PushRegistrar newInstance(Context context,
            UserPreferences userPreferences,
            AppInfo appInfo,
            PushRegistrationStore pushRegistrationStore,
            ServiceConnection serviceConnection,
            ContactStore contactStore,
            TimeSource clock) {
        return new PushRegistrar(context,
                userPreferences,
                appInfo,
                pushRegistrationStore,
                serviceConnection,
                contactStore,
                clock);
    }

    @Override
    public final Object get() {
        // Each call yields a new PushRegistrar; the return type is Object because the raw Factory
        // interface is implemented.
        return new PushRegistrar(contextProvider.get(),
                userPreferencesProvider.get(),
                appInfoProvider.get(),
                pushRegistrationStoreProvider.get(),
                serviceConnectionProvider.get(),
                contactStoreProvider.get(),
                clockProvider.get());
    }
}
