/*
 * Builds a CryptoHelper for Dagger from three providers: a SecretHolder, a KeyExchange and a
 * FileStorage whose files directory becomes the helper's storage location. The constructor is
 * private, so create is the only way to get an instance. get then resolves the providers and calls
 * the static CryptoModule.provideCryptoManager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CryptoManagerFactory implements Factory<CryptoHelper> {
  private final CryptoModule module;
  private final Provider<SecretHolder> secretHolderProvider;
  private final Provider<KeyExchange> keyExchangeProvider;
  private final Provider<FileStorage> fileStorageProvider;

  private CryptoManagerFactory(
      CryptoModule module, 
      Provider<SecretHolder> secretHolderProvider, 
      Provider<KeyExchange> keyExchangeProvider, 
      Provider<FileStorage> fileStorageProvider) {  
    this.module = module;
    this.secretHolderProvider = secretHolderProvider;
    this.keyExchangeProvider = keyExchangeProvider;
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override 
  public CryptoHelper get() {  
    // Java evaluates arguments left to right, so the SecretHolder is obtained before the
    // KeyExchange and the FileStorage. Because provideCryptoManager always calls new, each get
    // returns a fresh CryptoHelper and the null check cannot fail.
    return Preconditions.checkNotNull(
        CryptoModule.provideCryptoManager(
        secretHolderProvider.get(), keyExchangeProvider.get(), fileStorageProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CryptoHelper> create(
      CryptoModule module, 
      Provider<SecretHolder> secretHolderProvider, 
      Provider<KeyExchange> keyExchangeProvider, 
      Provider<FileStorage> fileStorageProvider) {  
    return new CryptoManagerFactory(
        module, secretHolderProvider, keyExchangeProvider, fileStorageProvider);
  }
}
