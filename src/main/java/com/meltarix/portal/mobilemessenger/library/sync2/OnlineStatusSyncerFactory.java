/*
 * A Dagger factory that builds a fresh OnlineStatusSyncer on every get(), asking the settings
 * provider for UserPreferences each time. Instances of the factory come from create, since its
 * constructor is private.
 */
package com.meltarix.portal.mobilemessenger.library.sync2;

import dagger.internal.Factory;

import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class OnlineStatusSyncerFactory implements Factory<OnlineStatusSyncer> {
    private final Provider<UserPreferences> settingsProvider;

    private OnlineStatusSyncerFactory(Provider<UserPreferences> provider) {
        this.settingsProvider = provider;
    }

    public static Factory<OnlineStatusSyncer> create(Provider<UserPreferences> provider) {
        return new OnlineStatusSyncerFactory(provider);
    }

    @Override
    public final OnlineStatusSyncer get() {
        // Nothing is cached here, so each call returns a new syncer.
        return new OnlineStatusSyncer(settingsProvider.get());
    }
}
