package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.crypto.KeyExchange;

public final class CryptoKeyFactory implements a.a.d_2 {
    private final CryptoModule module;

    private CryptoKeyFactory(CryptoModule module) {
        this.module = module;
    }

    public static a.a.d_2<KeyExchange> create(CryptoModule module) {
        return new CryptoKeyFactory(module);
    }

    @Override
    public final Object get() {
        // Each call returns whatever CryptoModule.provideCurveImplementation yields; whether that
        // is a new object or a shared one is decided there.
        return (KeyExchange) a.a.h.a(CryptoModule.provideCurveImplementation(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
