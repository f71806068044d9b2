/*
 * Carries the IV, HMAC tag and length that MessageEncryptor.encryptStream produces, so a receiver
 * can later check and decrypt the file. The byte arrays are copied on the way in and on each
 * getter call, so callers never share the stored arrays.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CipherHeader {

    @Nonnull
    protected final byte[] iv;

    @Nullable
    protected final byte[] hmac;

    @Nullable
    public final Long length;


    public CipherHeader(@Nonnull byte[] iv, @Nullable byte[] hmac, @Nullable Long length) {
        this.iv = Arrays.copyOf(iv, iv.length);
        this.hmac = Arrays.copyOf(hmac, hmac.length);
        this.length = length;
    }


    /**
     * @return Initialization vector for AES encryption.
     */
    @Nonnull
    public final byte[] getIv() {
        return Arrays.copyOf(iv, iv.length);
    }

    /**
     * @return HMAC for iv + ciphertext.
     */
    @Nonnull
    public final byte[] getHmac() {
        return Arrays.copyOf(hmac, hmac.length);
    }

    /**
     * Compares IV and HMAC by content; length takes no part in equality, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CipherHeader)) return false;

        CipherHeader that = (CipherHeader) o;

        if (!Arrays.equals(iv, that.iv)) return false;
        if (!Arrays.equals(hmac, that.hmac)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Content-based array hashes give equal arrays from different instances the same hash.
        int result = iv != null ? Arrays.hashCode(iv) : 0;
        result = 31 * result + (hmac != null ? Arrays.hashCode(hmac) : 0);
        return result;
    }

}
