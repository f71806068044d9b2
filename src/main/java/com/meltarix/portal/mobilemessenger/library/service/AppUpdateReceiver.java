/*
 * Broadcast receiver that injects a ContextInitializer and runs its initialize with the receiving
 * context when the messenger library is initialized; otherwise it only logs.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;

import javax.inject.Inject;

public class AppUpdateReceiver extends BroadcastReceiver {
    private static String TAG = AppUpdateReceiver.class.getSimpleName();

    @Inject
    public ContextInitializer updateHandler;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger2.info(TAG, "Received MY_PACKAGE_REPLACED");
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            // Injection must come first, because updateHandler is only assigned here and stays
            // null while the library is not initialized.
            MessengerLibrary.INSTANCE.getComponent().inject(this);
            updateHandler.initialize(context);
        }
    }
}
