/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid 17.x
 * API), part of the plain Firebase stand-in (see README, "Stand-ins"): the service that is told
 * when the push token changes. Nothing binds to it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
