/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging 17.x
 * API), part of the plain Firebase stand-in (see README, "Stand-ins"): a push message, built from
 * its sender and its data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
