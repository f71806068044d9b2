/*
 * Logs each incoming FCM message and hands its data payload to the push callbacks. The callbacks
 * come from the MessengerLibrary singleton's component, and the payload is converted from a string
 * map into a Bundle first.
 */
package com.meltarix.portal.mobilemessenger.pushservice;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.Map;

/**
 * Forwards incoming FCM data messages to the push callbacks
 */
public class AppFCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = AppFCMMessagingService.class.getSimpleName();

    public AppFCMMessagingService() {
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Logger2.debug2(TAG, "Received push message - from: " + remoteMessage.getFrom() + ", data: " + remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();
        // Messages whose data map is null or empty are logged but not forwarded.
        if (data != null && data.size() > 0) {
            MessengerLibrary.INSTANCE.getComponent().getPushCallbacks().handlePushBundle(toBundle(data));
        }
    }

    private static Bundle toBundle(Map<String, String> data) {
        // Each map entry becomes a string extra under the same key, and the bundle is pre-sized to
        // the map's size.
        Bundle extras = new Bundle(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        return extras;
    }
}
