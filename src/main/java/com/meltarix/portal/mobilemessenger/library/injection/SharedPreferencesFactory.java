/*
 * Supplies the SharedPreferences that LibraryModule2.provideSharedPreferences derives from an
 * EncryptedSharedPreferences. Each get resolves cryptoStore and calls the module method again, and
 * a null result throws NullPointerException with the Dagger message.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.gateway.crypto.EncryptedSharedPreferences;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedPreferencesFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<EncryptedSharedPreferences> cryptoStore;

  private SharedPreferencesFactory(
      LibraryModule2 module, Provider<EncryptedSharedPreferences> cryptoStore) {
    this.module = module;
    this.cryptoStore = cryptoStore;
  }

  /**
   * cryptoStore is resolved before provideSharedPreferences runs, so a failure in building the
   * encrypted store surfaces first.
   */
  @Override
  public Object get() {
    return (SharedPreferences)
        Preconditions.checkNotNull(
            LibraryModule2.provideSharedPreferences(cryptoStore.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(
      LibraryModule2 module, Provider<EncryptedSharedPreferences> cryptoStore) {
    return new SharedPreferencesFactory(module, cryptoStore);
  }
}
