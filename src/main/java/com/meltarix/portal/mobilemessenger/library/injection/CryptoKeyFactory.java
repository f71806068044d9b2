/*
 * Dagger factory for the KeyExchange binding. get() takes no inputs and returns what
 * CryptoModule's static provideCurveImplementation builds, throwing NullPointerException with the
 * given message if that is null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;

public final class CryptoKeyFactory implements dagger.internal.Factory {
    private final CryptoModule module;

    private CryptoKeyFactory(CryptoModule module) {
        this.module = module;
    }

    public static dagger.internal.Factory<KeyExchange> create(CryptoModule module) {
        return new CryptoKeyFactory(module);
    }

    @Override
    public final Object get() {
        return (KeyExchange) dagger.internal.Preconditions.checkNotNull(CryptoModule.provideCurveImplementation(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
