/*
 * Declares the notifications the messenger can build. ChatNotificationManager calls the chat
 * methods, and BaseNotificationBuilder implements them all, returning null from
 * buildChatNotification when a chat has no stored history.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.Notification;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;

/**
 * Interface to construct the messenger's notifications.
 */
public interface NotificationBuilder {

    android.app.Notification buildChatNotification(Chat chat,
            ChatTitle chatTitle,
            int conversationLength);

    Notification buildFailedNotification(long chatRowId, ChatTitle chatTitle);

    Notification buildChatNotificationWithText(Chat chat,
            ChatTitle chatTitle,
            String message,
            int messageCount);

    /**
     * In BaseNotificationBuilder, alert is passed straight to setOnlyAlertOnce.
     */
    Notification buildMessageNotification(ChatMessage message,
            Chat chat,
            ChatTitle chatTitle,
            String authorName,
            int messageCount,
            boolean alert);

    Notification buildSignUpNotification(String newContact, String chatName);
}
