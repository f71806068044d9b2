package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.jvm.internal.Intrinsics;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Feeds the IV and every byte read into a MAC, and compares the result with the expected tag on
 * close().
 */
public final class MacVerifyingInputStream extends FilterInputStream {

    private final org.c.a.e.a_2 mac;
    private final byte[] expectedHmac;
    private boolean verifying;


    public MacVerifyingInputStream(InputStream stream, byte[] iv, byte[] macKey, byte[] expectedHMac) {
        super(stream);

        Intrinsics.checkParameterIsNotNull(stream, "stream");
        Intrinsics.checkParameterIsNotNull(iv, "iv");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");
        Intrinsics.checkParameterIsNotNull(expectedHMac, "expectedHMac");

        this.expectedHmac = expectedHMac;
        this.mac = new org.c.a.e.a_2((org.c.a.f_2) (new org.c.a.a.c_2()));
        this.verifying = true;

        // Key and IV are copied before use, so later changes by the caller do not affect the MAC.
        byte[] macKeyCopy = Arrays.copyOf(macKey, macKey.length);

        Intrinsics.checkExpressionValueIsNotNull(macKeyCopy, "java.util.Arrays.copyOf(this, size)");

        org.c.a.h.a_2 macParams = new org.c.a.h.a_2(macKeyCopy);

        this.mac.a((org.c.a.c_2) macParams);

        byte[] ivCopy = Arrays.copyOf(iv, iv.length);

        Intrinsics.checkExpressionValueIsNotNull(ivCopy, "java.util.Arrays.copyOf(this, size)");

        this.mac.a(ivCopy, 0, iv.length);
    }

    @Override
    public final int read() throws IOException {
        int byteValue = this.in.read();

        // -1 marks end of stream and is not fed to the MAC.
        if (this.verifying && byteValue != -1) {
            this.mac.a((byte) byteValue);
        }

        return byteValue;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.checkParameterIsNotNull(buffer, "buffer");

        int read = this.in.read(buffer, offset, length);

        if (this.verifying && read != -1) {
            this.mac.a(buffer, offset, read);
        }

        return read;
    }

    @Override
    public final void close() throws IOException, SecurityException {
        // The underlying stream is closed first, so it is released even when verification fails.
        this.in.close();

        if (this.verifying) {
            byte[] hmac = new byte[32];

            this.mac.a(hmac);

            // Only bytes read so far are covered, so closing before the end of the data fails the
            // check. A mismatch throws the unchecked SecurityException, not IOException.
            if (!Arrays.equals(this.expectedHmac, hmac)) {
                throw new SecurityException("Mac could not be validated");
            }
        }
    }
}
