package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionAction;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Curve25519 key operations. Replacement: the curve25519-donna native library can't load here, so
 * X25519 is computed by BouncyCastle's pure-Java implementation. Arguments follow KeyExchange's
 * order: inputs first, the output array last.
 */
public class Curve25519Implementation implements EncryptionAction {

    @Override
    public final void apply(final byte[] privateKey, final byte[] publicKey) {
        X25519.scalarMultBase(privateKey, 0, publicKey, 0);
    }

    @Override
    public final void applyToContent(final byte[] privateKey, final byte[] publicKey, final byte[] sharedSecret) {
        X25519.scalarMult(privateKey, 0, publicKey, 0, sharedSecret, 0);
    }

    /**
     * Nothing to load: the X25519 replacement above needs no native library.
     */
    public static void loadNativeLibrary(final Context context, final com.getkeepsafe.relinker.ReLinker.Logger loader) {
    }
}
