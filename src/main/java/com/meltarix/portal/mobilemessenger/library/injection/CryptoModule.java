/*
 * Wires the encryption objects: a KeyExchange over a new Curve25519Implementation, a CryptoHelper
 * built from the SecretHolder, the KeyExchange and a files directory, and a MessageEncryptor
 * combining the helper and the exchange. The SecretHolder and EncryptedSharedPreferences come from
 * factory classes. The Context given to the constructor is kept in a package-visible field, which
 * PreferencesFactory reads to open the shared preferences file.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;
import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.crypto.SecretHolder;
import com.meltarix.portal.mobilemessenger.gateway.crypto.Curve25519Implementation;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EncryptedSharedPreferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Holds all dependencies regarding encryption
 */
@SuppressWarnings("WeakerAccess")
@Module
public class CryptoModule {

    /**
     * Package-private so that PreferencesFactory can read it through the module instance it holds.
     */
    final Context context;

    public CryptoModule(Context context) {
        this.context = context;
    }

    @Singleton
    @Provides
    static MessageEncryptor provideCryptoStore(CryptoHelper cryptoHelper, KeyExchange keyExchange) {
        return new MessageEncryptor(cryptoHelper, keyExchange);
    }

    @Singleton
    @Provides
    static CryptoHelper provideCryptoManager(SecretHolder secretHolder, KeyExchange keyExchange, FileStorage fileStorage) {
        return new CryptoHelper(secretHolder, keyExchange, fileStorage.getFilesDir());
    }

    @Singleton
    @Provides
    static KeyExchange provideCurveImplementation() {
        return new KeyExchange(new Curve25519Implementation());
    }

    @Provides
    @Singleton
    SecretHolder provideSecretHolder(Provider<KeyExchange> keyExchange) {
        return EncryptedPreferencesFactory.create(this, keyExchange).get();
    }

    @Provides
    @Singleton
    EncryptedSharedPreferences provideEncryptedSharedPreferences(Provider<CryptoHelper> cryptoHelper) {
        return PreferencesFactory.create(this, cryptoHelper).get();
    }
}
