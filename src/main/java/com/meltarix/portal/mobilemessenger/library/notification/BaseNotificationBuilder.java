/*
 * Builds the Android notifications for chat messages, failed sends and contact sign-ups, and
 * leaves only the chat message layout to subclasses. The three chat entry points first collect a
 * message history. They either append a new NotificationMessage through settings.addNotification
 * or load the stored map, then pass that history to the abstract buildNotificationBuilder, whose
 * implementations start from buildBaseChatNotification. Every notification here goes through
 * createChannelBuilder and applyCommonSettings for channel, icons, intents, auto-cancel and color.
 * When displaySettings.isEnabled() is true, each builder swaps chat names, sender names and
 * message text for generic strings.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.receiver.DismissedNotificationBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.receiver.MuteChatBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply only buildNotificationBuilder; the final public methods fix the order of
 * steps: gather the history, build the layout, set the alert-once flag, then build.
 */
@SuppressWarnings("CPD-START")
abstract class BaseNotificationBuilder implements NotificationBuilder {

    private static final String TAG = "g";

    /**
     * Holds the stored per-chat notification history and the vibration and ringtone preferences
     * that applyAlertSettings reads.
     */
    private final NotificationPreferences settings;

    protected final Context context;
    protected final TimeSource timeProvider;
    protected final PinLockManager displaySettings;
    protected final MediaMimeTypes mediaTypeChecker;

    @SuppressLint("RestrictedApi")
    BaseNotificationBuilder(Context context,
            PinLockManager displaySettings,
            MediaMimeTypes mediaTypeChecker,
            NotificationPreferences settings,
            TimeSource timeProvider) {
        // The wrapper is based on the application context, so the builder never keeps the context
        // it was given; the messenger theme lets applyCommonSettings and createLargeIcon resolve
        // theme attributes such as notificationIconColor and notificationLargeIcon.
        this.context = new ContextThemeWrapper(context.getApplicationContext(), AppResources.StyleRes.MessengerTheme);
        this.displaySettings = displaySettings;
        this.mediaTypeChecker = mediaTypeChecker;
        this.settings = settings;
        this.timeProvider = timeProvider;
    }

    @Override
    public final Notification buildMessageNotification(ChatMessage message,
            Chat chat,
            ChatTitle chatTitle,
            String authorName,
            int conversationLength,
            boolean isOnline) {
        // The sender's display name, the message time, text, archive id, type and MIME type are
        // copied into the entry that gets stored and rendered.
        NotificationMessage notificationMessage = new NotificationMessage(authorName,
                message.getProperTime(),
                message.getMessage(),
                message.getArchiveId(),
                message.getType(),
                message.getMimeType());
        // The list that addNotification returns is exactly what the layout shows, so it decides
        // which earlier messages appear next to this one.
        List<NotificationMessage> history = settings.addNotification(notificationMessage, chat.getName(), false);

        // setOnlyAlertOnce(isOnline) means that while online, an update to a notification that is
        // already showing for this chat does not sound or vibrate again.
        return buildNotificationBuilder(chat, chatTitle, conversationLength, history)
                .setOnlyAlertOnce(isOnline)
                .build();
    }

    @Override
    public final Notification buildChatNotification(Chat chat,
            ChatTitle chatTitle,
            int conversationLength) {
        // get all notifications for this chat
        String name = chat.getName();
        // Loads the whole history map, keyed by chat name, with a fresh Gson; a null map and a
        // missing key both lead to an empty list.
        HashMap<String, Deque<NotificationMessage>> stored = settings.load(new com.google.gson.Gson());
        List<NotificationMessage> notifications;
        if (stored != null && stored.containsKey(name)) {
            // The deque is copied into a list so that subclasses can index it by position.
            notifications = new ArrayList<>(stored.get(name));
        } else {
            notifications = new ArrayList<>();
        }

        if (notifications.isEmpty()) {
            // Returns null instead of an empty notification;
            // ChatNotificationManager.updateChatNotification checks for null before it calls
            // notify.
            return null;
        }

        return buildNotificationBuilder(chat, chatTitle, conversationLength, notifications)
                .setOnlyAlertOnce(false)
                .build();
    }

    @Override
    public final Notification buildChatNotificationWithText(Chat chat, ChatTitle chatTitle, String message, int conversationLength) {
        // The synthetic entry is authored by the chat title, stamped with the current time and
        // typed UNKNOWN, so getMessageText returns its text unchanged.
        NotificationMessage notificationMessage = new NotificationMessage(
                chatTitle.title,
                timeProvider.getTimeMillis(),
                context.getString(AppResources.StringRes.msg_notifications_new_message),
                message,
                ChatMessage.Type.UNKNOWN,
                "");
        // Passes true where buildMessageNotification passes false, and always alerts because
        // setOnlyAlertOnce is false.
        List<NotificationMessage> history = settings.addNotification(notificationMessage, chat.getName(), true);

        return buildNotificationBuilder(chat, chatTitle, conversationLength, history)
                .setOnlyAlertOnce(false)
                .build();
    }

    /**
     * Posts on the messages channel and opens the chat by row id. It has no delete intent, no
     * history and no alert settings.
     */
    @Override
    public final Notification buildFailedNotification(long chatRowId, ChatTitle chatTitle) {
        NotificationCompat.Builder builder = createChannelBuilder(AppResources.StringRes.notification_channel_messages);
        Intent intent = ChatActivity.viewChatIntent(this.context, chatRowId);
        PendingIntent content = toActivityPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
        applyCommonSettings(builder, content, null);

        String title = context.getString(AppResources.StringRes.msg_notifications_title_sending_failed);
        builder.setContentTitle(title);

        String message;
        if (displaySettings.isEnabled()) {
            message = context.getString(AppResources.StringRes.msg_notifications_message_sending_failed);
        } else {
            // For example, title "Team" and subtitle "Design" give "Team - Design", which goes
            // into the sending-failed string.
            String chatInfo = formatChatTitle(chatTitle);
            message = context.getString(AppResources.StringRes.msg_notifications_message_sending_failed_chat_title, chatInfo);
        }
        builder.setContentText(message);

        return builder.build();
    }

    /**
     * Shared base for every chat notification: messages channel, open-chat content intent, the
     * given delete intent, actions and alert settings. It is returned unbuilt so that subclasses
     * can add a title and a style.
     */
    final NotificationCompat.Builder buildBaseChatNotification(Chat chat, PendingIntent dismiss) {
        NotificationCompat.Builder builder = createChannelBuilder(AppResources.StringRes.notification_channel_messages);

        Intent intent = ChatActivity.viewChatIntent(this.context, chat.getId());
        // The same PendingIntent is both the content intent and the reply action's target, so the
        // reply button simply opens the chat.
        PendingIntent chatContent = toActivityPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
        applyCommonSettings(builder, chatContent, dismiss);

        // With displaySettings enabled, the title, text and ticker are generic and no reply action
        // is added; both subclasses also skip their style in this case.
        if (displaySettings.isEnabled()) {
            // Use generic message if display settings are on
            builder.setContentTitle(context.getString(AppResources.StringRes.msg_notifications_title));
            builder.setContentText(context.getString(AppResources.StringRes.msg_notifications_pin_enabled));
            builder.setTicker(context.getString(AppResources.StringRes.msg_notifications_pin_enabled));
        } else {
            // add button only if no pin is entered
            builder.addAction(new NotificationCompat.Action.Builder(
                    AppResources.DrawableRes.ic_reply,
                    context.getString(AppResources.StringRes.msg_notifications_answer),
                    chatContent)
                    .build());
        }

        // add mute button always
        int muteDrawable = AppResources.DrawableRes.ic_mute_notification;
        String muteString = context.getString(AppResources.StringRes.msg_notifications_mute_temporary);
        // The mute intent carries the same id that ChatNotificationManager posts this chat's
        // notification under, which is the hash of the chat name.
        int id = ChatNotificationManager.chatNotificationId(chat.getName());
        Intent muteIntent = MuteChatBroadcastReceiver.createMuteIntent(context, chat, id);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that are equal under
        // Intent.filterEquals share one PendingIntent, and its extras are replaced by the latest
        // call.
        PendingIntent mute = PendingIntent.getBroadcast(context, 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(new NotificationCompat.Action.Builder(
                muteDrawable,
                muteString,
                mute)
                .build());
        // Applied last; OreoNotificationBuilder overrides it to do nothing.
        applyAlertSettings(chat, builder);

        return builder;
    }

    /**
     * Private chats (type "USER") read the general vibration and ringtone preferences; every other
     * type reads the group preference keys directly, which default to true when unset.
     */
    protected void applyAlertSettings(Chat chat, NotificationCompat.Builder builder) {
        boolean isPrivateChat = "USER".equals(chat.getType());
        boolean isVibrationEnabled = isPrivateChat ?
                settings.isVibrateEnabled() :
                settings.preferences.getBoolean(
                        settings.context.getString(AppResources.StringRes.preference_enable_vibrate_group), true);
        Logger2.debug2(TAG, "Vibration enabled: " + isVibrationEnabled);
        // With vibration on the defaults are DEFAULT_LIGHTS | DEFAULT_VIBRATE, and with it off
        // only DEFAULT_LIGHTS; sound is not part of the defaults and is set separately below.
        int vibration = isVibrationEnabled ?
                Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE :
                Notification.DEFAULT_LIGHTS;
        // setDefaults also sets FLAG_SHOW_LIGHTS, as DEFAULT_LIGHTS is always among them.
        builder.setDefaults(vibration);

        boolean isRingtoneEnabled = isPrivateChat ?
                settings.isRingtoneEnabled() :
                settings.preferences.getBoolean(
                        settings.context.getString(AppResources.StringRes.preference_enable_ringtone_group), true);
        Logger2.debug2(TAG, "Ringtone enabled: " + isRingtoneEnabled);
        // Sounds need to be muted, based on app settings.
        if (isRingtoneEnabled) {
            // With the ringtone disabled no sound is set, so the notification is silent; the
            // stored ringtone string is parsed as a URI.
            builder.setSound(Uri.parse(settings.getSelectedRingtone()));
        }
    }

    /**
     * Implementations build on buildBaseChatNotification. history is the list of entries to show,
     * in order, and messageCount is the chat's message count, which both subclasses put into the
     * title when it is above 1.
     */
    protected abstract NotificationCompat.Builder buildNotificationBuilder(Chat chat,
            ChatTitle chatTitle,
            int messageCount,
            List<NotificationMessage> history);

    private NotificationCompat.Builder createChannelBuilder(int id) {
        // The channel id is read from the given string resource; the system ignores it below Oreo.
        return new NotificationCompat.Builder(this.context, this.context.getString(id));
    }

    /**
     * Limits the intent to this app's package and sets FLAG_ACTIVITY_CLEAR_TOP; setFlags replaces
     * any flags the intent already had.
     */
    private PendingIntent toActivityPendingIntent(Intent intent, int flags) {
        intent.setPackage(this.context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this.context, 0, intent, flags);
    }

    final PendingIntent createDismissIntent(Chat chat) {
        // This broadcast fires when the user swipes the notification away; the request-code and
        // flag rule is the same as for the mute intent.
        Intent intent = DismissedNotificationBroadcastReceiver.createIntent(this.context, chat);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * dismiss is null for failed-send and sign-up notifications, which then have no delete intent.
     * The large icon is set only from API 21 on.
     */
    private void applyCommonSettings(NotificationCompat.Builder builder, PendingIntent content, PendingIntent dismiss) {
        builder.setSmallIcon(AppResources.DrawableRes.ic_notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set large icon.
            builder.setLargeIcon(createLargeIcon());
        }

        // Set Intents for content and dismiss actions.
        builder.setContentIntent(content);

        if (dismiss != null) {
            builder.setDeleteIntent(dismiss);
        }

        // Tapping the notification removes it.
        builder.setAutoCancel(true);

        // Use theme color for notification.
        builder.setColor(MessengerUtils.getThemeColor(context, AppResources.Attr.notificationIconColor));
    }

    /**
     * Turns the drawable named by the theme attribute into a bitmap; null when the attribute
     * resolves to no drawable, which setLargeIcon accepts as no large icon.
     */
    @SuppressLint("RestrictedApi")
    private Bitmap createLargeIcon() {
        Drawable notificationLargeIcon =
                ContextCompat.getDrawable(context, MessengerUtils.getThemeResourceId(
                        context,
                        AppResources.Attr.notificationLargeIcon));
        if (notificationLargeIcon == null) {
            return null;
        }
        return BitmapUtils.drawableToBitmap(notificationLargeIcon);
    }

    /**
     * subtitle must not be null because its length is read; an empty subtitle gives the title
     * alone.
     */
    static String formatChatTitle(ChatTitle chatTitle) {
        if (chatTitle.subtitle.length() > 0) {
            return String.format("%s - %s", chatTitle.title, chatTitle.subtitle);
        } else {
            return chatTitle.title;
        }
    }

    /**
     * In a private chat the text stands alone; otherwise the author is prepended, so author
     * "Support" with text "hi" gives "Support: hi".
     */
    final String formatMessageWithSender(NotificationMessage message, Chat chat) {
        String text = getMessageText(message);
        // Never prepend the sender, because we just have one in this case.
        return ChatMessage.ChatType.USER.getString().equals(chat.getType())
                ? text
                : message.author + ": " + text;
    }

    /**
     * Only FILE messages are replaced by a label. The MIME type is checked for image, then video,
     * then gif, with the generic file label as fallback; other types keep their text.
     */
    final String getMessageText(NotificationMessage notificationMessage) {
        String text = notificationMessage.message;
        if (notificationMessage.type == ChatMessage.Type.FILE) {
            String mimeType = notificationMessage.mimeType;
            if (MediaMimeTypes.isImage(mimeType)) {
                text = context.getString(AppResources.StringRes.msg_notifications_picture);
            } else if (MediaMimeTypes.isVideo(mimeType)) {
                text = context.getString(AppResources.StringRes.msg_notifications_video);
            } else if (MediaMimeTypes.isGif(mimeType)) {
                text = context.getString(AppResources.StringRes.msg_notifications_gif);
            } else {
                text = context.getString(AppResources.StringRes.msg_notifications_file);
            }
        }
        return text;
    }

    /**
     * Posts on the contact-updates channel and opens a new chat by name; FLAG_ONE_SHOT lets the
     * PendingIntent be used once. The contact name is hidden when displaySettings is enabled.
     */
    @Override
    public final Notification buildSignUpNotification(String newContact, String chatName) {
        NotificationCompat.Builder builder = createChannelBuilder(AppResources.StringRes.notification_channel_contact_updates);

        Intent intent = ChatActivity.newChatIntent(this.context, chatName);
        PendingIntent chatContent = toActivityPendingIntent(intent, PendingIntent.FLAG_ONE_SHOT);

        applyCommonSettings(builder, chatContent, null);

        String title = context.getString(AppResources.StringRes.msg_notifications_title);
        builder.setContentTitle(title);

        String message;
        if (displaySettings.isEnabled()) {
            message = context.getString(AppResources.StringRes.msg_notifications_new_sign_up_generic);
        } else {
            message = context.getString(AppResources.StringRes.msg_notifications_new_sign_up, newContact);
        }
        builder.setContentText(message);

        return builder.build();
    }
}
