package com.meltarix.portal.mobilemessenger.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;

/**
 * Receives the broadcast sent when a chat notification is swiped away and tells
 * ChatNotificationManager to dismiss that chat. It does nothing if the messenger library is not
 * initialised. createIntent builds the matching intent.
 */
public class DismissedNotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = DismissedNotificationBroadcastReceiver.class.getSimpleName();

    public static Intent createIntent(Context context, Chat chat) {
        final Intent intent = new Intent(context, DismissedNotificationBroadcastReceiver.class);
        // the chat's uri keeps each chat's delete intent apart, as the mute intent's does
        intent.setData(ChatActivity.chatUri(context, chat.getId()));
        // The extra named chat_id carries chat.getName(), and onReceive passes that value to
        // dismissChat.
        intent.putExtra("chat_id", chat.getName());
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an initialised library there is no component to get the manager from, so the
        // broadcast is dropped.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            ChatNotificationManager notificationManager = MessengerLibrary.INSTANCE.getComponent().chatNotificationManager();
            String chatId = intent.getStringExtra("chat_id");
            notificationManager.dismissChat(chatId);
            Logger2.debug2(TAG, "Added notification: " + chatId);
        }
    }
}
