package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionAction;

/**
 * Curve25519 key operations backed by the curve25519-donna native library.
 */
public class Curve25519Implementation implements EncryptionAction {

    protected static native int generatePublicKeyNative(final byte[] publicKey, final byte[] privateKey);

    protected static native int generateSharedSecretNative(byte[] sharedSecret, byte[] privateKey, byte[] publicKey);

    @Override
    public final void apply(final byte[] publicKey, final byte[] privateKey) {
        Curve25519Implementation.generatePublicKeyNative(publicKey, privateKey);
    }

    @Override
    public final void applyToContent(final byte[] sharedSecret, byte[] privateKey, final byte[] publicKey) {
        Curve25519Implementation.generateSharedSecretNative(sharedSecret, privateKey, publicKey);
    }

    /**
     * Must run before either native method is called, otherwise those calls fail with
     * UnsatisfiedLinkError.
     */
    public static void loadNativeLibrary(final Context context, final com.b.a.c_2.c_3 loader) {
        com.b.a.c_2.a(loader).a(context, "curve25519-donna");
    }
}
