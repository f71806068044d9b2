/*
 * Startup hook that injects this object from the dependency graph, then schedules background jobs.
 */
package com.meltarix.portal.mobilemessenger.init;

import android.content.Context;
import android.preference.PreferenceManager;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.di.component.AppComponent;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.library.service.UpdateCleanUpJob;
import com.meltarix.portal.mobilemessenger.pushservice.PushTokenRenewerJob;

import javax.inject.Inject;

public final class AppInitializer implements com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer {

    @Inject
    public com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager notificationManager;

    /**
     * Initializes our dependency injection module for the messenger.
     */
    @Override
    public final void initialize(Context context) {
        // Reuses the application's component when the application holds one, and otherwise builds
        // a new one. Injection must run first, because notificationManager is used below.
        Context applicationContext = context.getApplicationContext();
        (applicationContext instanceof AppComponentHolder ? ((AppComponentHolder) applicationContext).getAppComponent() :
                AppComponent.Factory.create(context)).injectMessengerModule(this);
        // Scheduled on every initialize call, whatever the preference says.
        UpdateCleanUpJob.scheduleOneTimeRun();
        // The preference defaults to true when unset, so a fresh install refreshes notifications
        // and schedules push token renewal.
        if (PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.preference_disable_receiving_notification), true)) {
            notificationManager.refreshNotifications();
            PushTokenRenewerJob.scheduleTokenRenewal();
        }
    }
}
