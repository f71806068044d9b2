/*
 * Builds AddressBookSync instances for Dagger from seven providers, one for each constructor
 * argument. create stores the providers, and each get call pulls fresh values from them and calls
 * the injected constructor. The providers are called only inside get, so every call resolves its
 * dependencies at that time. Whether those are new objects depends on the providers' own scopes.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import javax.inject.Provider;

import dagger.internal.Factory;

/**
 * Only create builds the factory, because the constructor is private.
 */
public final class AddressBookSyncFactory implements Factory<AddressBookSync> {

    private final Provider<Context> context;

    private final Provider<UserDataStore> contactStore;

    private final Provider<ChatGateway> syncState;

    private final Provider<UserPreferences> session;

    private final Provider<ChatService> uploader;

    private final Provider<MailAccountLookup> reader;

    private final Provider<TrackingInfo> accountRepository;

    /**
     * Keeps the provider instances without calling them.
     */
    private AddressBookSyncFactory(Provider<Context> context, Provider<UserDataStore> contactStore,
            Provider<ChatGateway> syncState, Provider<UserPreferences> session, Provider<ChatService> uploader,
            Provider<MailAccountLookup> reader, Provider<TrackingInfo> accountRepository) {
        this.context = context;
        this.contactStore = contactStore;
        this.syncState = syncState;
        this.session = session;
        this.uploader = uploader;
        this.reader = reader;
        this.accountRepository = accountRepository;
    }

    /**
     * The argument order must match the private constructor and AddressBookSync's constructor.
     */
    public static Factory<AddressBookSync> create(Provider<Context> context,
            Provider<UserDataStore> contactStore, Provider<ChatGateway> syncState,
            Provider<UserPreferences> session, Provider<ChatService> uploader,
            Provider<MailAccountLookup> reader,
            Provider<TrackingInfo> accountRepository) {
        return new AddressBookSyncFactory(context, contactStore, syncState, session, uploader, reader,
                accountRepository);
    }

    @Override
    public final AddressBookSync get() {
        // Providers are called in constructor order. A fresh AddressBookSync is returned on every
        // call, with no caching here.
        AddressBookSync instance = new AddressBookSync(context.get(), contactStore.get(), syncState.get(),
                session.get(), uploader.get(), reader.get(), accountRepository.get());
        return instance;
    }

}
