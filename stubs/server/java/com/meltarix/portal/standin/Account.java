package com.meltarix.portal.standin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in messaging server: one user account as the stand-in keeps it in memory.
 */
final class Account {
    final String jid;
    String phone;
    String password;
    String brand;
    String pushToken;
    boolean smsRegistered;
    /** Whether others may read this user's last activity (the client's online-status setting). */
    boolean lastActivityVisible = true;
    long lastSeen = System.currentTimeMillis();
    /** Phone numbers of the user's address book, as last uploaded with the buddies IQ. */
    final Set<String> addressBook = new LinkedHashSet<>();
    /** Bare JIDs this user has exchanged 1:1 messages with. */
    final Set<String> chatPartners = new LinkedHashSet<>();
    /** Every public key the user published, the current one last. */
    final List<byte[]> publicKeys = new ArrayList<>();

    // profile
    String nickname;
    String status;
    String timeZone;
    String picture;
    long profileVersion = 1;

    Account(String jid, String phone) {
        this.jid = jid;
        this.phone = phone;
    }

    void addPublicKey(byte[] key) {
        for (byte[] known : publicKeys) {
            if (Arrays.equals(known, key)) {
                publicKeys.remove(known);
                break;
            }
        }
        publicKeys.add(key);
    }

    /** The key with the given id, or the current key when id is null; null when there is none. */
    byte[] publicKey(byte[] id) {
        for (int i = publicKeys.size() - 1; i >= 0; i--) {
            if (id == null || Arrays.equals(keyId(publicKeys.get(i)), id)) {
                return publicKeys.get(i);
            }
        }
        return null;
    }

    /** A public key's id as the client derives it: the first 16 bytes of its SHA-256. */
    static byte[] keyId(byte[] key) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
