/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid 17.x API), part
 * of the plain Firebase stand-in (see README, "Stand-ins"): no Google server issues ids or tokens
 * here. The id and the push token are made on this device, kept in memory for the process, and
 * made anew after deleteInstanceId.
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) {
            id = randomString(8);
        }
        return id;
    }

    /** The push token of the current id. */
    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":" + randomString(32);
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private static String randomString(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
