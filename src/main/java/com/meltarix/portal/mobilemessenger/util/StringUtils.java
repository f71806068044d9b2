package com.meltarix.portal.mobilemessenger.util;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.encoding.HexKt;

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
        return HexKt.toBase64(bytes);
    }

    /** Equal when both are null or both hold the same characters. */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Chats and users are keyed by JID ("name@domain") or, before registration, by phone number. */
    public static boolean isJid(String value) {
        return value != null && Chat.isJid(value);
    }

    /** Files are stored only in chats with a JID; a phone-number chat has no one to fetch them. */
    public static boolean supportsFiles(String chatName) {
        return isJid(chatName);
    }

    // crypto

    /** Hex of a key or keyblock id for log lines; "null" when there is none. */
    public static String toLogString(byte[] id) {
        return id == null ? "null" : HexKt.toHex(id);
    }

    /** Hash of a keyblock's receiver JIDs, in the order given: tells whether the receivers changed. */
    public static long hash(java.util.List<String> values) {
        org.greenrobot.essentials.hash.Murmur3F hasher = new org.greenrobot.essentials.hash.Murmur3F();
        for (String value : values) {
            hasher.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return hasher.getValue();
    }

    // XMPP core

    /** A new random id, for messages and files. */
    public static String generateId() {
        return java.util.UUID.randomUUID().toString();
    }

    // registration and login

    /** Lower-case hex digits, two a byte: also the text form of the database key and of the client id. */
    public static String toHex(byte[] bytes) {
        return HexKt.toHex(bytes);
    }

    /** True for null and "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // XMPP features

    /** The part of a JID before '@': the name the server keys profiles by; the value itself if it has none. */
    public static String toLocalpart(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /** False for null and "". */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
