package com.meltarix.portal.mobilemessenger.util;

import org.greenrobot.essentials.Base64;

import java.io.IOException;

/**
 * String, Base64 and JID helpers shared by the messenger's parts.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Decodes standard Base64, the encoding that {@code encoding.Hex.toBase64} writes; null if it isn't Base64. */
    public static byte[] decodeBase64(String value) {
        try {
            return Base64.decode(value);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Standard Base64, as {@link #decodeBase64} reads it. */
    public static String toBase64(byte[] bytes) {
        return Base64.encodeBytes(bytes);
    }

    /** A new random id, for messages and files. */
    public static String generateId() {
        return java.util.UUID.randomUUID().toString();
    }
}
