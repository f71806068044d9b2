/*
 * Supplies a TypingIndicationService by passing a ServiceConnection, a MessageChangeNotifier and
 * UserPreferences to ServiceProviders.createMessageSync, which builds a
 * DefaultTypingIndicationService from them. create does this with given values, while get first
 * resolves the three stored providers in that order.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.library.chat.TypingIndicationService;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MessageSyncFactory implements Factory<TypingIndicationService> {

    /**
     * These providers are held for the factory's lifetime and asked again on each get. Repeated
     * get calls may therefore share collaborators while still producing separate services.
     */
    private Provider<ServiceConnection> serviceConnectionProvider;
    private Provider<MessageChangeNotifier> messageChangeNotifierProvider;
    private Provider<UserPreferences> userPreferencesProvider;

    public MessageSyncFactory(Provider<ServiceConnection> serviceConnectionProvider,
            Provider<MessageChangeNotifier> messageChangeNotifierProvider,
            Provider<UserPreferences> userPreferencesProvider) {
        this.serviceConnectionProvider = serviceConnectionProvider;
        this.messageChangeNotifierProvider = messageChangeNotifierProvider;
        this.userPreferencesProvider = userPreferencesProvider;
    }

    public static TypingIndicationService create(ServiceConnection serviceConnection,
                                                 MessageChangeNotifier messageChangeNotifier,
                                                 UserPreferences userPreferences) {
        return ServiceProviders.createMessageSync(serviceConnection, messageChangeNotifier, userPreferences);
    }

    @Override
    public final TypingIndicationService get() {
        // Because createMessageSync always calls new, each get returns a different
        // DefaultTypingIndicationService, and the null check never fires.
        return Preconditions.checkNotNull(ServiceProviders.createMessageSync(
                serviceConnectionProvider.get(),
                messageChangeNotifierProvider.get(),
                userPreferencesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
