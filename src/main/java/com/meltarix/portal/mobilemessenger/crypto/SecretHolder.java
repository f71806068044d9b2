package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for cryptographic secret holders backed by a {@link KeyExchange}.
 */
public abstract class SecretHolder {

    /**
     * Subclasses use this to produce the secret. It is never null, because the constructor checks
     * it.
     */
    protected final KeyExchange cryptoLib;

    public SecretHolder(KeyExchange ecdhCryptoLib) {
        // Throws when ecdhCryptoLib is null.
        Intrinsics.checkParameterIsNotNull(ecdhCryptoLib, "ecdhCryptoLib");
        
        this.cryptoLib = ecdhCryptoLib;
    }

    public abstract void setSecret(byte[] userName);

    public abstract byte[] getSecret();
}
