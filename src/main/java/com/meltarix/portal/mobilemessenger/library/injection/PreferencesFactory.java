/*
 * Creates the EncryptedSharedPreferences for CryptoModule by pairing a CryptoHelper with an
 * Android SharedPreferences file opened through the module's stored Context. The constructor is
 * private, so construction goes through create.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EncryptedSharedPreferences;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesFactory implements Factory<EncryptedSharedPreferences> {
  private final CryptoModule module;
  private final Provider<CryptoHelper> cryptoHelperProvider;

  private PreferencesFactory(CryptoModule module, Provider<CryptoHelper> cryptoHelperProvider) {  
    this.module = module;
    this.cryptoHelperProvider = cryptoHelperProvider;
  }

  @Override 
  public EncryptedSharedPreferences get() {  
    CryptoModule module = this.module;
    // The helper is resolved before the file is opened. getSharedPreferences returns the same
    // preferences object for the same name within a process, so every instance built here reads
    // and writes one file.
    CryptoHelper cryptoHelper = cryptoHelperProvider.get();
    SharedPreferences sharedPreferences = module.context.getSharedPreferences("free_messenger", 0);
    return Preconditions.checkNotNull(
        new EncryptedSharedPreferences(cryptoHelper, sharedPreferences), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EncryptedSharedPreferences> create(
      CryptoModule module, 
      Provider<CryptoHelper> cryptoHelperProvider) {  
    return new PreferencesFactory(module, cryptoHelperProvider);
  }
}
