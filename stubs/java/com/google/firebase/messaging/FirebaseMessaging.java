/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging 17.x
 * API), part of the plain Firebase stand-in (see README, "Stand-ins"): it keeps only the
 * auto-init switch, which is on until it is turned off.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
