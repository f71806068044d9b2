/*
 * Immutable pair of an encryption secret and a MAC key, as returned by
 * MessageEncryptor.deriveSharedSecret. Both arrays are copied in the constructor and again on
 * every getter call, so neither the creator nor callers can alter the stored bytes. Equality and
 * hashing go by content, and toString reveals only the lengths.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import kotlin.jvm.internal.Intrinsics;
import com.meltarix.portal.mobilemessenger.encoding.HexKt;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A shared secret between two parties used for encryption and authentication (MAC) of messages.
 */
public final class SharedSecret {

    @NotNull
    private final byte[] secret;
    /**
     * Assigned only in the constructor, like secret.
     */
    @NotNull
    private byte[] macKey;

    @NotNull
    public final byte[] getSecret() {
        byte[] b = this.secret;
        byte[] copyOf = Arrays.copyOf(b, b.length);
        Intrinsics.checkExpressionValueIsNotNull(copyOf, "java.util.Arrays.copyOf(this, size)");

        return copyOf;
    }

    @NotNull
    public final byte[] getMacKey() {
        byte[] b = this.macKey;
        byte[] copyOf = Arrays.copyOf(b, b.length);
        Intrinsics.checkExpressionValueIsNotNull(copyOf, "java.util.Arrays.copyOf(this, size)");

        return copyOf;
    }

    public SharedSecret(@NotNull byte[] secret, @NotNull byte[] macKey) {
        Intrinsics.checkParameterIsNotNull(secret, "secret");
        Intrinsics.checkParameterIsNotNull(macKey, "macKey");

        byte[] copyOf = Arrays.copyOf(secret, secret.length);
        Intrinsics.checkExpressionValueIsNotNull(copyOf, "java.util.Arrays.copyOf(this, size)");
        this.secret = copyOf;

        byte[] macKeyCopy = Arrays.copyOf(macKey, macKey.length);
        Intrinsics.checkExpressionValueIsNotNull(macKeyCopy, "java.util.Arrays.copyOf(this, size)");
        this.macKey = macKeyCopy;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (other == null) {
            return false;
        }

        // Goes through the getters, so each comparison copies both arrays of both objects before
        // comparing contents.
        return other instanceof SharedSecret
                && Arrays.equals(this.getSecret(), ((SharedSecret) other).getSecret())
                && Arrays.equals(this.getMacKey(), ((SharedSecret) other).getMacKey());
    }

    @Override
    public final int hashCode() {
        // Example: with both arrays empty, Arrays.hashCode gives 1 for each, so the result is (1 +
        // 1302) * 31 + 1 = 40394.
        return (Arrays.hashCode(this.getSecret()) + 1302) * 31 + Arrays.hashCode(this.getMacKey());
    }

    @NotNull
    @Override
    public final String toString() {
        // Prints lengths rather than contents, so logged output carries no key bytes.
        return "SharedSecret: secret - " + this.secret.length + " bytes, mac key - "
                + this.macKey.length + " bytes";
    }
}
