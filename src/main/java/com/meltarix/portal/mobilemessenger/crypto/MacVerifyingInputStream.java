/*
 * Reading counterpart of MacOutputStream. The constructor keys an HMAC-SHA256 and feeds the IV,
 * every successful read adds the returned bytes, and close finalizes the tag and compares it with
 * the expected one. Verification therefore happens only on close, so a caller must read all data
 * and then close the stream before trusting it. MessageEncryptor.decryptStream wraps the
 * ciphertext stream in it.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.jvm.internal.Intrinsics;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class MacVerifyingInputStream extends FilterInputStream {

    private final HMac mac;
    private final byte[] expectedHmac;
    /**
     * Cleared on the first close, so a second close neither finalizes the MAC again nor rethrows.
     */
    private boolean verifying;


    public MacVerifyingInputStream(InputStream stream, byte[] iv, byte[] macKey, byte[] expectedHMac) {
        super(stream);

        Intrinsics.checkParameterIsNotNull(stream, "stream");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");
        Intrinsics.checkParameterIsNotNull(expectedHMac, "expectedHMac");

        this.expectedHmac = expectedHMac;
        this.mac = new HMac(new SHA256Digest());
        this.verifying = true;

        byte[] macKeyCopy = Arrays.copyOf(macKey, macKey.length);

        Intrinsics.checkExpressionValueIsNotNull(macKeyCopy, "java.util.Arrays.copyOf(this, size)");

        KeyParameter macParams = new KeyParameter(macKeyCopy);

        this.mac.init(macParams);

        byte[] ivCopy = Arrays.copyOf(iv, iv.length);

        Intrinsics.checkExpressionValueIsNotNull(ivCopy, "java.util.Arrays.copyOf(this, size)");

        this.mac.update(ivCopy, 0, iv.length);
    }

    @Override
    public final int read() throws IOException {
        int byteValue = this.in.read();

        if (this.verifying && byteValue != -1) {
            this.mac.update((byte) byteValue);
        }

        return byteValue;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.checkParameterIsNotNull(buffer, "buffer");

        int read = this.in.read(buffer, offset, length);

        // Only the count actually read is hashed: a request for 4096 bytes that returns 10 adds
        // just the ten bytes from offset onward, and -1 at end of stream adds nothing.
        if (this.verifying && read != -1) {
            this.mac.update(buffer, offset, read);
        }

        return read;
    }

    @Override
    public final void close() throws IOException, SecurityException {
        // The underlying stream is closed before the check, so a mismatch still leaves it closed.
        this.in.close();

        if (this.verifying) {
            this.verifying = false;
            byte[] hmac = new byte[MessageEncryptor.macLength];

            this.mac.doFinal(hmac, 0);

            // Any difference in length or content throws the unchecked SecurityException.
            if (!Arrays.equals(this.expectedHmac, hmac)) {
                throw new SecurityException("Mac could not be validated");
            }
        }
    }
}
