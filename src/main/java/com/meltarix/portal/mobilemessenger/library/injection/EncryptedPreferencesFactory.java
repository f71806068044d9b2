/*
 * Dagger factory for the SecretHolder whose getSecret() provideDatabase uses to open the database.
 * get() takes a KeyExchange from its provider and the Context from CryptoModule, opens a
 * SharedPreferences file and wraps both in a PrefsMasterKeyStorage.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrefsMasterKeyStorage;

import javax.inject.Provider;

public final class EncryptedPreferencesFactory implements dagger.internal.Factory {
    private final CryptoModule module;
    private final Provider<KeyExchange> keyProvider;

    private EncryptedPreferencesFactory(CryptoModule module, Provider<KeyExchange> keyProvider) {
        this.module = module;
        this.keyProvider = keyProvider;
    }

    public static dagger.internal.Factory<SecretHolder> create(CryptoModule module, Provider<KeyExchange> provider) {
        return new EncryptedPreferencesFactory( module, provider);
    }

    @Override
    public final Object get() {
        KeyExchange keyExchange = (KeyExchange) this.keyProvider.get();
        // Mode 0 is Context.MODE_PRIVATE. Each call opens the same named file, so every
        // PrefsMasterKeyStorage built here reads the same stored entries.
        SharedPreferences sharedPreferences = this.module.context.getSharedPreferences("free_messenger", 0);
        return (SecretHolder) dagger.internal.Preconditions.checkNotNull(new PrefsMasterKeyStorage(sharedPreferences, keyExchange), "Cannot return null from a non-@Nullable @Provides method");
    }
}
