/*
 * Builds a MessageEncryptor for Dagger by passing a CryptoHelper provider and a KeyExchange
 * provider to the static CryptoModule.provideCryptoStore. The constructor is private, so instances
 * come only from create.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CryptoStoreFactory implements Factory<MessageEncryptor> {
  private final CryptoModule module;
  private final Provider<CryptoHelper> cryptoHelperProvider;
  private final Provider<KeyExchange> keyExchangeProvider;

  private CryptoStoreFactory(
      CryptoModule module, 
      Provider<CryptoHelper> cryptoHelperProvider,
      Provider<KeyExchange> keyExchangeProvider) {  
    this.module = module;
    this.cryptoHelperProvider = cryptoHelperProvider;
    this.keyExchangeProvider = keyExchangeProvider;
  }

  @Override 
  public MessageEncryptor get() {  
    // The CryptoHelper is resolved before the KeyExchange. provideCryptoStore calls new, so every
    // get yields a distinct MessageEncryptor and the NullPointerException path in checkNotNull is
    // never taken.
    return Preconditions.checkNotNull(
        CryptoModule.provideCryptoStore(cryptoHelperProvider.get(), keyExchangeProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MessageEncryptor> create(
      CryptoModule module, 
      Provider<CryptoHelper> cryptoHelperProvider,
      Provider<KeyExchange> keyExchangeProvider) {  
    return new CryptoStoreFactory(module, cryptoHelperProvider, keyExchangeProvider);
  }
}
