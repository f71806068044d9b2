package com.meltarix.portal.mobilemessenger.library.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.g_2.c_2;
import androidx.core.app.g_2.e_2;
import androidx.core.app.k;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.List;

/**
 * Conversation layout in which each stored message keeps its own author and time. Marked for API
 * 24 (N); OreoNotificationBuilder extends it.
 */
@TargetApi(Build.VERSION_CODES.N)
class NougatNotificationBuilder extends BaseNotificationBuilder {

    private final UserPreferences userIdProvider;

    NougatNotificationBuilder(Context context,
            PinLockManager displaySettings,
            MediaMimeTypes mediaTypeChecker,
            NotificationPreferences settings,
            UserPreferences userIdProvider,
            TimeSource timeProvider) {
        super(context, displaySettings, mediaTypeChecker, settings, timeProvider);
        this.userIdProvider = userIdProvider;
    }

    @Override
    protected final c_2 buildNotificationBuilder(Chat chat,
            ChatTitle chatTitle,
            int conversationLength,
            List<NotificationMessage> messages) {
        PendingIntent dismiss = createDismissIntent(chat);
        c_2 builder = buildBaseChatNotification(chat, dismiss);

        // With the PIN lock on, only the generic text set in buildBaseChatNotification is shown,
        // and no message content is added.
        if (!displaySettings.isEnabled()) {
            String rawTitle = formatChatTitle(chatTitle);
            // Example: a chat titled "Team" with 3 messages gives "Team 3 " followed by the
            // new-messages string; with 0 or 1 the bare title is used.
            String title = conversationLength > 1
                    ? rawTitle + " " + conversationLength + " " + context.getString(AppResources.StringRes.msg_notifications_new_messages)
                    : rawTitle;

            k.a_2 user = new k.a_2();
            user.a = context.getString(AppResources.StringRes.msg_notifications_me);
            k me = user.a();
            e_2 style = new e_2(me);
            // conversation title
            style.a = title;
            for (NotificationMessage message : messages) {
                // Own messages are recognised by comparing the author with the label from
                // userIdProvider. A null author throws here.
                if (message.author.equals(userIdProvider.getLabel())) {
                    style.a(getMessageText(message), message.time, new k.a_2().a());
                } else {
                    String text = getMessageText(message);
                    long time = message.time;
                    k.a_2 user1 = new k.a_2();
                    user1.a = message.author;
                    style.a(text, time, user1.a());
                }
            }
            builder.a(style);
        }

        return builder;
    }
}
