/*
 * Turns FCM push delivery on or off for the app's push callbacks. On token refresh it reads a
 * boolean preference, which defaults to true when unset, and passes it to setPushEnabled. On the
 * enabled path, the current Firebase token, if one is already available, goes to
 * pushCallbacks.onMessage. On the disabled path, data collection and auto-init are switched off
 * and the instance id is deleted on the IO scheduler.
 */
package com.meltarix.portal.mobilemessenger.pushservice;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.di.component.AppComponent;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.PushCallbacks;

import java.io.IOException;

import rx.Completable;
import rx.schedulers.Schedulers;

/**
 * Handles token renewal
 */
public class AppInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        Logger2.debug2("AppInstanceIDService", "Received token refresh");
        // The application object must implement AppComponentHolder, or this cast throws
        // ClassCastException.
        AppComponent appComponent = ((AppComponentHolder) getApplication()).getAppComponent();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isReceivingNotificationDisabled = sharedPreferences.getBoolean(getApplicationContext().getString(R.string.preference_disable_receiving_notification), true);
        setPushEnabled(isReceivingNotificationDisabled, appComponent.getPushCallbacks());
    }

    /**
     * Also callable outside token refresh; pushCallbacks is used only on the enabled path.
     */
    public static void setPushEnabled(boolean isEnabled, PushCallbacks pushCallbacks) {
        Logger2.debug2("AppInstanceIDService", "isReceivePushEnabled :" + isEnabled);
        if (isEnabled) {
            String token = FirebaseInstanceId.getInstance().getToken();
            // Registration may not have finished yet; Firebase then delivers the token via onTokenRefresh()
            if (token != null) {
                Logger2.debug2("AppInstanceIDService", "Registering new token");
                pushCallbacks.onMessage(token);
            } else {
                Logger2.warn("AppInstanceIDService", "Token is null, waiting for onTokenRefresh() to be called by Firebase");
            }
        } else {
            // deleteInstanceId blocks on network I/O, so it runs on Schedulers.io(), and
            // setPushEnabled returns without waiting for it.
            Completable.fromAction(AppInstanceIDService::deleteInstanceId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(AppInstanceIDService::onDeleteSuccess, AppInstanceIDService::onDeleteFailure);
        }
    }

    private static void deleteInstanceId() {
        try {
            FirebaseApp firebaseApp = FirebaseApp.getInstance();
            // Switch off automatic initialization before the instance id is deleted
            if (firebaseApp != null)
                firebaseApp.setDataCollectionDefaultEnabled(false);
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException ex) {
            Logger2.error("AppInstanceIDService", "Couldn't delete FCM instance id", ex);
        }
    }

    private static void onDeleteSuccess() {
        Logger2.debug2("AppInstanceIDService", "InstanceId successfully deleted");
    }

    private static void onDeleteFailure(Throwable ex) {
        Logger2.debug("AppInstanceIDService", "Couldn't delete FCM instance id", ex);
    }
}
