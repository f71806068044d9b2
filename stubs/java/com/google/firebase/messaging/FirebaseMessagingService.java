/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging 17.x API), part of the plain Firebase stand-in (see README, "Stand-ins"): no
 * Google server delivers pushes here; a push is delivered by calling onMessageReceived with a
 * RemoteMessage built from its data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
