/*
 * Lays out chat notifications as an InboxStyle list of the last five history lines, each prefixed
 * with its sender in non-private chats. The title carries the message count, and the shared parts
 * come from BaseNotificationBuilder.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.List;

final class LegacyNotificationBuilder extends BaseNotificationBuilder {

    LegacyNotificationBuilder(Context context,
            PinLockManager displaySettings,
            MediaMimeTypes mediaTypeChecker,
            NotificationPreferences settings,
            TimeSource timeProvider) {
        super(context, displaySettings, mediaTypeChecker, settings, timeProvider);
    }

    @Override
    protected final NotificationCompat.Builder buildNotificationBuilder(Chat chat,
            ChatTitle chatTitle,
            int conversationLength,
            List<NotificationMessage> messages) {
        PendingIntent dismiss = createDismissIntent(chat);
        NotificationCompat.Builder builder = buildBaseChatNotification(chat, dismiss);

        // With displaySettings enabled, the generic title and text from the base stay and no lines
        // are added.
        if (!displaySettings.isEnabled()) {
            String rawTitle = formatChatTitle(chatTitle);
            // For example, "Team" with a count of 3 gives "Team 3 " followed by the new-messages
            // string; a count of 1 leaves the title bare.
            String title = conversationLength > 1
                    ? rawTitle + " " + conversationLength + " " + context.getString(AppResources.StringRes.msg_notifications_new_messages)
                    : rawTitle;
            builder.setContentTitle(title);


            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // only the last five messages are shown
            for (int i = (messages.size() > 5) ? messages.size() - 5 : 0; i < messages.size(); i++) {
                style.addLine(formatMessageWithSender(messages.get(i), chat));
            }

            builder.setStyle(style);
        }

        return builder;
    }
}
