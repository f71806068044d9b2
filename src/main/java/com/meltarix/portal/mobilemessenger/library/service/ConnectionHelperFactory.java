/*
 * Dagger factory for ConnectionHelper. create stores the two providers, and each get call takes a
 * UserPreferences and a ChatMessageStore from them to build a helper.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import dagger.internal.Factory;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class ConnectionHelperFactory implements Factory {
    @Override
    public final Object get() {
        // Builds a new ConnectionHelper on every call; nothing in this method applies the
        // @Singleton scope.
        return new ConnectionHelper(userPreferencesProvider.get(), messageStoreProvider.get());
    }

    private ConnectionHelperFactory(Provider<UserPreferences> userPreferencesProvider,
            Provider<ChatMessageStore> messageStoreProvider) {
        this.userPreferencesProvider = userPreferencesProvider;
        this.messageStoreProvider = messageStoreProvider;
    }

    /**
     * The constructor is private, so this is the only way to build the factory. It hands the
     * factory back typed as Factory<ConnectionHelper>.
     */
    public static Factory<ConnectionHelper> create(Provider<UserPreferences> userPreferencesProvider,
            Provider<ChatMessageStore> messageStoreProvider) {
        return (Factory) (new ConnectionHelperFactory(userPreferencesProvider, messageStoreProvider));
    }
    private final Provider<UserPreferences> userPreferencesProvider;
    private final Provider<ChatMessageStore> messageStoreProvider;

}
