/*
 * On each received broadcast, obtains the app's component, injects this receiver, then refreshes
 * chat notifications and resets the pin lock manager.
 */
package com.meltarix.portal.mobilemessenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.di.component.AppComponent;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

import javax.inject.Inject;

/**
 * Broadcast receiver that refreshes the notifications and resets the pin lock after boot.
 */
public class BootReceiver extends BroadcastReceiver {

    @Inject
    public ChatNotificationManager bootHandler;

    @Inject
    public PinLockManager jobScheduler;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // Uses the application's component when the application holds one; otherwise it builds a
        // new component from the context through AppComponent.Factory.
        AppComponent appComponent = (appContext instanceof AppComponentHolder) ? ((AppComponentHolder) appContext).getAppComponent() : AppComponent.Factory.create(context);
        // Injection must happen before the two calls below, because both use the injected fields.
        appComponent.injectBootReceiver(this);
        bootHandler.refreshNotifications();
        jobScheduler.reset();
    }
}
