/*
 * Dagger factory that builds a fresh ChatMessageSender on each get call from six injected
 * providers. create only stores the providers; nothing is resolved until get. get asks every
 * provider for its value at that moment and passes the values in the sender constructor's
 * parameter order.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import dagger.internal.Factory;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get returns Object while create exposes the instance as
 * Factory<ChatMessageSender>.
 */
public final class ChatMessageSenderFactory implements Factory {
    private final Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> chatGatewayProvider;
    private final Provider<TrackingInfo> contactsConfigProvider;
    private final Provider<ChatMessageStore> messageStoreProvider;
    private final Provider<PhoneNumberFormatter> preferencesProvider;
    private final Provider<ServiceConnection> serviceLocatorProvider;
    private final Provider<UserPreferences> userAccountProvider;

    /**
     * Parameters follow the sender constructor's order: repository, tracking info, phone number
     * formatter, message store, user preferences, service connection. The fields are named after
     * the sender's fields, not after these types.
     */
    private ChatMessageSenderFactory(Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> provider, Provider<TrackingInfo> provider2, Provider<PhoneNumberFormatter> provider3,
            Provider<ChatMessageStore> provider4,
            Provider<UserPreferences> provider5,
            Provider<ServiceConnection> provider6) {

        this.chatGatewayProvider = provider;
        this.contactsConfigProvider = provider2;
        this.preferencesProvider = provider3;
        this.messageStoreProvider = provider4;
        this.userAccountProvider = provider5;
        this.serviceLocatorProvider = provider6;
    }

    public static Factory<ChatMessageSender> create(Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> provider, Provider<TrackingInfo> provider2, Provider<PhoneNumberFormatter> provider3,
            Provider<ChatMessageStore> provider4,
            Provider<UserPreferences> provider5,
            Provider<ServiceConnection> provider6) {

        return new ChatMessageSenderFactory(provider, provider2, provider3, provider4, provider5, provider6);
    }

    @Override
    public final Object get() {
        return new ChatMessageSender(this.chatGatewayProvider.get(), this.contactsConfigProvider.get(), this.preferencesProvider.get(), this.messageStoreProvider.get(),
                this.userAccountProvider.get(),
                this.serviceLocatorProvider.get());
    }
}
