/*
 * Dagger factory for PushHandler. It keeps providers for the context, user preferences and push
 * registration store. On every get it pulls one value from each provider and builds a new handler
 * from them. Any single-instance behaviour therefore has to come from whatever wraps this factory.
 * The constructor is private, so the static create method is the only way to obtain one.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class PushHandlerFactory implements dagger.internal.Factory<PushHandler> {
    private final Provider<Context> contextProvider;
    private final Provider<UserPreferences> settingsProvider;
    private final Provider<PushRegistrationStore> pushCallbacksProvider;

    private PushHandlerFactory(Provider<Context> contextProvider, Provider<UserPreferences> settingsProvider, Provider<PushRegistrationStore> pushCallbacksProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.pushCallbacksProvider = pushCallbacksProvider;
    }

    @Override
    public final PushHandler get() {
        // Providers are read at each call rather than in the constructor, so every handler gets
        // whatever the providers return at that moment.
        return new PushHandler(contextProvider.get(), settingsProvider.get(), pushCallbacksProvider.get());
    }

    public static dagger.internal.Factory<PushHandler> create(Provider<Context> contextProvider, Provider<UserPreferences> settingsProvider, Provider<PushRegistrationStore> pushCallbacksProvider) {
        return new PushHandlerFactory(contextProvider, settingsProvider, pushCallbacksProvider);
    }
}
