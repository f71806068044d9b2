/*
 * On API 26 and up, creates the messages and contact-updates channels when constructed and leaves
 * alerts to them, keeping the Nougat layout. Both channels get lights, vibration from the vibrate
 * preference and, when the ringtone is enabled, the selected ringtone with notification usage.
 * applyAlertSettings is emptied because channels control sound and vibration from this level on.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
final class OreoNotificationBuilder extends NougatNotificationBuilder {

    OreoNotificationBuilder(Context context,
            PinLockManager displaySettings,
            MediaMimeTypes mediaTypeChecker,
            NotificationPreferences settings,
            NotificationManager systemNotificationManager,
            UserPreferences userIdProvider,
            TimeSource timeProvider) {
        super(context, displaySettings, mediaTypeChecker, settings, userIdProvider, timeProvider);
        // Messages use high importance, which lets them sound and peek; contact updates use low
        // importance, which makes no sound.
        NotificationChannel channelMessages = new NotificationChannel(
                this.context.getString(AppResources.StringRes.notification_channel_messages),
                this.context.getString(AppResources.StringRes.msg_notifications_channel_messages_name),
                NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel channelContactUpdates = new NotificationChannel(
                this.context.getString(AppResources.StringRes.notification_channel_contact_updates),
                this.context.getString(AppResources.StringRes.msg_notifications_channel_contact_updates_name),
                NotificationManager.IMPORTANCE_LOW);
        channelContactUpdates.setDescription(this.context.getString(AppResources.StringRes.msg_notifications_channel_contact_updates_description));

        List<NotificationChannel> allChannels = Arrays.asList(channelMessages, channelContactUpdates);
        for (NotificationChannel channel : allChannels) {
            channel.enableLights(true);
            // Only the general preferences are read here, not the group keys used by
            // applyAlertSettings, and the same values go to both channels.
            channel.enableVibration(settings.isVibrateEnabled());

            // Without the ringtone there is no setSound call, so the channel keeps the default
            // notification sound.
            if (settings.isRingtoneEnabled()) {
                channel.setSound(Uri.parse(settings.getSelectedRingtone()),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            }

            // Creating a channel with an id that already exists changes only things such as its
            // name and description, not its sound, vibration or lights.
            systemNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builder defaults and sound are left unset because the channel supplies them.
     */
    @Override
    protected final void applyAlertSettings(Chat chat, NotificationCompat.Builder builder) {
        // on Oreo settings are applied by a channel
    }
}
