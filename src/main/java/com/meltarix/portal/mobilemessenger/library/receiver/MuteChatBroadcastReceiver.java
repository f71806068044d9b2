/*
 * Mutes a chat for fifteen minutes from its notification's action. onReceive first runs the
 * parent's dismissal, then injects its fields, sets the mute deadline through ChatGateway and
 * cancels the notification whose id came with the intent.
 */
package com.meltarix.portal.mobilemessenger.library.receiver;

import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationManagerHolder;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Receives the "mute the chat" intent, mutes the chat for a while and cancels its notification.
 */
public class MuteChatBroadcastReceiver extends DismissedNotificationBroadcastReceiver {

    /**
     * 900 seconds, that is 900000 ms or fifteen minutes.
     */
    static final long muteDurationMillis = TimeUnit.SECONDS.toMillis(900L);

    @Inject
    public ChatGateway chatMuter;
    @Inject
    public NotificationManagerHolder notifications;
    @Inject
    public TimeSource clock;

    public static Intent createMuteIntent(Context context, Chat chat, int notificationId) {
        Intent intent = new Intent(context, MuteChatBroadcastReceiver.class);
        intent.setData(ChatActivity.chatUri(context, chat.getId()));
        intent.putExtra("chat_id", chat.getName());
        intent.putExtra("notification_id", notificationId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the initialisation check because the parent performs its own.
        super.onReceive(context, intent);
        if (!MessengerLibrary.INSTANCE.isInitialized()) {
            return;
        }
        // The injected fields are null until this call, so clock, chatMuter and notifications may
        // only be used after it.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        String chatId = intent.getStringExtra("chat_id");

        // For example, a clock reading of 1000000 gives a deadline of 1900000.
        long muteUntil = clock.getTimeMillis() + muteDurationMillis;
        chatMuter.setMuteUntil(chatId, muteUntil);

        int notificationId = intent.getIntExtra("notification_id", -1);
        // -1 is the default when the extra is missing, and in that case no notification is
        // cancelled.
        if (notificationId != -1) {
            notifications.notificationManager.cancel(notificationId);
        }
    }
}
