/*
 * Computes an HMAC-SHA256 over an IV followed by every byte passed through to the wrapped stream.
 * The constructor keys the MAC and feeds the IV; each write then updates the MAC before
 * forwarding. The tag is not finalized here: MessageEncryptor.encryptStream reads the
 * package-visible fields, calls doFinal and then closes the stream.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.jvm.internal.Intrinsics;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import org.jetbrains.annotations.NotNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Wraps an OutputStream to calculate a MAC on the data written to it.
 *
 */
public final class MacOutputStream extends FilterOutputStream {

    /**
     * Package-visible so the caller can finalize it; doFinal yields 32 bytes, the SHA-256 output
     * size.
     */
    final HMac mac;
    boolean computing;

    public MacOutputStream(@NotNull OutputStream outputStream, @NotNull byte[] iv, @NotNull byte[] macKey) {
        super(outputStream);

        this.mac = new HMac(new SHA256Digest());
        this.computing = true;

        Intrinsics.checkParameterIsNotNull(outputStream, "stream");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        byte[] keyBytes = Arrays.copyOf(macKey, macKey.length);

        Intrinsics.checkExpressionValueIsNotNull(keyBytes, "java.util.Arrays.copyOf(this, size)");

        KeyParameter macParams = new KeyParameter(keyBytes);

        this.mac.init(macParams);

        byte[] macParamsCopy = Arrays.copyOf(iv, iv.length);

        Intrinsics.checkExpressionValueIsNotNull(macParamsCopy, "java.util.Arrays.copyOf(this, size)");

        // The IV enters the MAC before any data, so the tag binds the IV to the ciphertext and the
        // verifier must feed the same IV first.
        this.mac.update(macParamsCopy, 0, iv.length);
    }

    @Override // java.io.FilterOutputStream
    public final void write(int value) throws IOException {
        if (this.computing) {
            this.mac.update((byte) value);
        }

        this.out.write(value);
    }

    /**
     * Forwards the whole range in one call instead of FilterOutputStream's default byte-at-a-time
     * loop.
     */
    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public final void write(@NotNull byte[] b, int off, int len) throws IOException {
        Intrinsics.checkParameterIsNotNull(b, "b");

        if (this.computing) {
            this.mac.update(b, off, len);
        }

        this.out.write(b, off, len);
    }
}
