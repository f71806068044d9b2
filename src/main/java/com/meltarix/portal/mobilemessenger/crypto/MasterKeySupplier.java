/*
 * Function that LazyKt.lazy calls to get the master key. It reads the secret from the SecretHolder
 * and returns a copy, so later changes to the holder's array do not reach the cached key.
 */
package com.meltarix.portal.mobilemessenger.crypto;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MasterKeySupplier extends Lambda<byte[]> implements Function0<byte[]> {

    final com.meltarix.portal.mobilemessenger.crypto.SecretHolder secretHolder;

    @Override
    public final byte[] invoke() {
        byte[] secret = secretHolder.getSecret();
        byte[] copy = Arrays.copyOf(secret, secret.length);
        Intrinsics.checkExpressionValueIsNotNull(copy, "java.util.Arrays.copyOf(this, size)");
        return copy;
    }

    MasterKeySupplier(com.meltarix.portal.mobilemessenger.crypto.SecretHolder secretHolder) {
        super(0);
        this.secretHolder = secretHolder;
    }
}
