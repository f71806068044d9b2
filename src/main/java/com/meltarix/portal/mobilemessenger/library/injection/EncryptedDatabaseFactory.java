/*
 * Dagger factory for the SqlCipherDatabase binding. get() resolves the Context and then the
 * SecretHolder from its two providers and hands them to DataModule.provideDatabase, which opens
 * the encrypted database and recreates it if needed.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;
import com.meltarix.portal.mobilemessenger.gateway.data.SqlCipherDatabase;

import javax.inject.Provider;

public final class EncryptedDatabaseFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;
    private final Provider<SecretHolder> keyProvider;

    private EncryptedDatabaseFactory(Provider<Context> contextProvider, Provider<SecretHolder> keyProvider) {
        this.contextProvider = contextProvider;
        this.keyProvider = keyProvider;
    }

    public static dagger.internal.Factory<SqlCipherDatabase> create(Provider<Context> provider, Provider<SecretHolder> provider2) {
        return new EncryptedDatabaseFactory( provider, provider2);
    }

    @Override
    public final Object get() {
        // Every get() opens the database again, including the delete-and-retry recovery, since
        // nothing here keeps the result.
        return (SqlCipherDatabase) dagger.internal.Preconditions.checkNotNull(DataModule.provideDatabase((Context) this.contextProvider.get(), (SecretHolder) this.keyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
