/*
 * Injectable wrapper that only exposes the NotificationManagerCompat it receives.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import androidx.core.app.NotificationManagerCompat;

import javax.inject.Inject;

public final class NotificationManagerHolder {
    public final NotificationManagerCompat notificationManager;

    @Inject
    public NotificationManagerHolder(NotificationManagerCompat notificationManager) {
        this.notificationManager = notificationManager;
    }

}
