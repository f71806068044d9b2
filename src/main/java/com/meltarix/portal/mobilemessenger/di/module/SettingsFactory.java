/*
 * Wraps SettingsModule.provideSettings as a Dagger factory. get resolves the context, shared
 * preferences and time source in that order and returns the new LockStateStore that the method
 * builds.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

import javax.inject.Provider;

public final class SettingsFactory implements dagger.internal.Factory<PinLockManager> {
    private final SettingsModule module;

    /**
     * First argument to provideSettings.
     */
    private final Provider<Context> contextProvider;

    /**
     * Second argument to provideSettings, the preferences the store reads and writes.
     */
    private final Provider<SharedPreferences> preferencesProvider;

    /**
     * Third argument to provideSettings, the TimeSource.
     */
    private final Provider<TimeSource> sessionProvider;

    private SettingsFactory(SettingsModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider, Provider<TimeSource> sessionProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public PinLockManager get() {
        // provideSettings is static and called on the class, so each get yields a separate
        // LockStateStore.
        return dagger.internal.Preconditions.checkNotNull(SettingsModule.provideSettings(contextProvider.get(), preferencesProvider.get(), sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only entry point; the constructor is private.
     */
    public static dagger.internal.Factory<PinLockManager> create(SettingsModule module, Provider<Context> contextProvider, Provider<SharedPreferences> preferencesProvider, Provider<TimeSource> sessionProvider) {
        return new SettingsFactory(module, contextProvider, preferencesProvider, sessionProvider);
    }
}
