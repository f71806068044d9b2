/*
 * Lays out chat notifications with MessagingStyle on API 24 and up, adding every history entry
 * with its author and time. The conversation title carries the message count, and the device user
 * is the style's own person, named by the "me" string. The base notification comes from
 * BaseNotificationBuilder, and content stays generic when displaySettings is enabled.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
class NougatNotificationBuilder extends BaseNotificationBuilder {

    /**
     * Its label is compared with each entry's author to pick out the user's own messages.
     */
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
    protected final NotificationCompat.Builder buildNotificationBuilder(Chat chat,
            ChatTitle chatTitle,
            int conversationLength,
            List<NotificationMessage> messages) {
        PendingIntent dismiss = createDismissIntent(chat);
        NotificationCompat.Builder builder = buildBaseChatNotification(chat, dismiss);

        if (!displaySettings.isEnabled()) {
            String rawTitle = formatChatTitle(chatTitle);
            String title = conversationLength > 1
                    ? rawTitle + " " + conversationLength + " " + context.getString(AppResources.StringRes.msg_notifications_new_messages)
                    : rawTitle;

            Person.Builder user = new Person.Builder();
            user.setName(context.getString(AppResources.StringRes.msg_notifications_me));
            Person me = user.build();
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
            // conversation title
            style.setConversationTitle(title);
            // Unlike LegacyNotificationBuilder, every entry is added, in list order.
            for (NotificationMessage message : messages) {
                if (message.author.equals(userIdProvider.getLabel())) {
                    // Own messages get a Person built without a name.
                    style.addMessage(getMessageText(message), message.time, new Person.Builder().build());
                } else {
                    String text = getMessageText(message);
                    long time = message.time;
                    // Other messages get a Person named by the author string.
                    Person.Builder user1 = new Person.Builder();
                    user1.setName(message.author);
                    style.addMessage(text, time, user1.build());
                }
            }
            builder.setStyle(style);
        }

        return builder;
    }
}
