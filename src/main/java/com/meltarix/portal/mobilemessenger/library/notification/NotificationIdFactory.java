/*
 * Holds the notification manager and builder, and derives a second per-chat notification id from
 * the chat name.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import androidx.core.app.NotificationManagerCompat;

import javax.inject.Inject;

public final class NotificationIdFactory {
    public final NotificationManagerCompat notificationManager;
    public final NotificationBuilder notificationBuilder;

    @Inject
    public NotificationIdFactory(NotificationManagerCompat notificationManager, NotificationBuilder notificationBuilder) {
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
    }

    public static int additionalSaltId(String chatName) {
        // For example, "ab" first hashes to 3105, becomes "3105/additional_salt", and that
        // string's hash is the id.
        String idStr = chatName.hashCode() + "/additional_salt";
        return idStr.hashCode();
    }
}
