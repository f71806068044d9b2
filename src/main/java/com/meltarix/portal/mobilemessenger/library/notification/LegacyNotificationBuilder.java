package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.g_2.c_2;
import androidx.core.app.g_2.d_2;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.List;

/**
 * Line-based layout: each line carries the sender prefix from formatMessageWithSender.
 */
final class LegacyNotificationBuilder extends BaseNotificationBuilder {

    LegacyNotificationBuilder(Context context,
            PinLockManager displaySettings,
            MediaMimeTypes mediaTypeChecker,
            NotificationPreferences settings,
            TimeSource timeProvider) {
        super(context, displaySettings, mediaTypeChecker, settings, timeProvider);
    }

    @Override
    protected final c_2 buildNotificationBuilder(Chat chat,
            ChatTitle chatTitle,
            int conversationLength,
            List<NotificationMessage> messages) {
        PendingIntent dismiss = createDismissIntent(chat);
        c_2 builder = buildBaseChatNotification(chat, dismiss);

        // With the PIN lock on, the generic text from buildBaseChatNotification stays and no lines
        // are added.
        if (!displaySettings.isEnabled()) {
            String rawTitle = formatChatTitle(chatTitle);
            String title = conversationLength > 1
                    ? rawTitle + " " + conversationLength + " " + context.getString(AppResources.StringRes.msg_notifications_new_messages)
                    : rawTitle;
            builder.a(title);


            d_2 style = new d_2();
            // only the last five messages are shown
            for (int i = (messages.size() > 5) ? messages.size() - 5 : 0; i < messages.size(); i++) {
                style.a(formatMessageWithSender(messages.get(i), chat));
            }

            builder.a(style);
        }

        return builder;
    }
}
