/*
 * Holds an elliptic-curve key pair as byte arrays, copying them on the way in and on every read,
 * so callers cannot change the stored keys. Equality and hashing compare array contents. toString
 * prints only the public key, in hex.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import java.util.Arrays;

import com.meltarix.portal.mobilemessenger.encoding.HexKt;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("WeakerAccess")
public final class EcdhKeyPair {

    private final byte[] privateKey;
    private final byte[] publicKey;

    /**
     * Stores copies of the given keys.
     *
     * @param privateKey given private key
     * @param publicKey given public key
     */
    public EcdhKeyPair(byte[] privateKey, byte[] publicKey) {
        Intrinsics.checkParameterIsNotNull(privateKey, "privateKey");
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        this.privateKey = Arrays.copyOf(privateKey, privateKey.length);
        this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
    }

    /**
     * Private key
     */
    public final byte[] getPrivateKey() {
        return Arrays.copyOf(this.privateKey, this.privateKey.length);
    }

    /**
     * Public key
     */
    public final byte[] getPublicKey() {
        return Arrays.copyOf(this.publicKey, this.publicKey.length);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof EcdhKeyPair) {
            // Compares contents rather than array identity. Each getter call here makes fresh
            // copies.
            return Arrays.equals(getPrivateKey(), ((EcdhKeyPair) other).getPrivateKey()) && Arrays.equals(getPublicKey(),
                ((EcdhKeyPair) other).getPublicKey());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode gives equal contents equal hashes, which keeps this consistent with
        // equals.
        return (Arrays.hashCode(getPrivateKey()) + 1302) * 31 + Arrays.hashCode(getPublicKey());
    }

    @Override
    public final String toString() {
        return "ECDHKeyPair private key: <redacted>, public key: "
            + HexKt.toHex(getPublicKey());
    }
}
