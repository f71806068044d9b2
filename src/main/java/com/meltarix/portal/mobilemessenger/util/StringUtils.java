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

    /** Standard Base64 of the bytes. */
    public static String encode(byte[] bytes) {
        return Base64.encodeBytes(bytes);
    }

    /** Lower-case hex digits, two a byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** True for null and "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
