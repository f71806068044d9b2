/*
 * Decides when chat notifications are posted, rebuilt or removed, and posts them through
 * NotificationManagerCompat using the injected NotificationBuilder. Each chat's notification id is
 * the hash of its name, so a new post for the same chat replaces the one already showing.
 * shouldNotify gates every post: a chat is skipped if it is muted at the current time or its name
 * equals openChatName. dismissChat also deletes the chat's stored history, whereas
 * refreshNotifications only cancels and then rebuilds from that history.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.app.Notification;

import androidx.core.app.NotificationManagerCompat;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.data.NotificationMessage;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressWarnings("CPD-START")
@Singleton
public class ChatNotificationManager {
    private static final String TAG = "a";

    public final NotificationManagerCompat notificationManager;
    public final NotificationBuilder notificationBuilder;
    private final NotificationPreferences settings;
    private final ChatGateway chatRepository;
    private final DisplayNameResolver contactNameResolver;
    private final UserPreferences timeProvider;
    private final TimeSource chatMuteState;
    public final ChatDisplayProvider chatDetails;
    /**
     * Name of the chat on screen, or null; compared in shouldNotify and updateOtherChats to keep
     * that chat's notification off.
     */
    public String openChatName;

    @Inject
    public ChatNotificationManager(NotificationManagerCompat notificationManager, NotificationBuilder notificationBuilder,
            NotificationPreferences settings, ChatGateway chatRepository, DisplayNameResolver contactNameResolver,
            UserPreferences timeProvider, TimeSource chatMuteState, ChatDisplayProvider chatDetails) {
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
        this.settings = settings;
        this.chatRepository = chatRepository;
        this.contactNameResolver = contactNameResolver;
        this.timeProvider = timeProvider;
        this.chatMuteState = chatMuteState;
        this.chatDetails = chatDetails;
        openChatName = null;
    }


    /**
     * Calculates the ID for the notification of a chat.
     *
     * @param chatName chat name will be used for ID calculation.
     * @return ID derived from the chat name.
     */
    public static int chatNotificationId(String chatName) {
        // For example, "ab" hashes to 97 * 31 + 98 = 3105, and 3105 is the id used to notify and
        // cancel.
        return chatName.hashCode();
    }

    private synchronized void cancelNotification(String chatName) {
        // Uses the same id as chatNotificationId; the stored history is kept.
        notificationManager.cancel(chatName.hashCode());
    }

    public final synchronized void cancelFailedNotification(String chatName) {
        // Failed-send notifications use an id hashed from the name plus a fixed suffix, so
        // cancelling them leaves the chat's message notification in place.
        notificationManager.cancel((chatName + "FAILED_NOTIFICATION_EXTRA").hashCode());
    }

    public final synchronized void dismissChat(String chatName) {
        // The history JSON is rewritten without this chat, so a later refresh does not rebuild it;
        // when nothing is stored, only the cancel happens.
        notificationManager.cancel(chatName.hashCode());
        // drop the stored notification history of this chat
        com.google.gson.Gson gson = new com.google.gson.Gson();
        HashMap<String, Deque<NotificationMessage>> notifications = settings.load(gson);
        if (notifications != null) {
            notifications.remove(chatName);
            String json = gson.toJson(notifications);
            // apply() writes to disk asynchronously, but the in-memory preferences change at once.
            settings.preferences.edit().putString(NotificationPreferences.historyKey, json).apply();
        }
    }

    /**
     * Cancels only; the stored history stays for updateOtherChats to rebuild from.
     */
    private synchronized void cancelAllChats() {
        List<Chat> chats = chatRepository.getChatList();
        for (Chat chat : chats) {
            cancelNotification(chat.getName());
        }
    }

    public final synchronized void dismissAllChats() {
        List<Chat> chats = chatRepository.getChatList();
        for (Chat chat : chats) {
            // Each dismissChat loads and rewrites the whole history map, so this costs one load
            // and one write per chat.
            dismissChat(chat.getName());
        }
    }

    /**
     * Removes all notifications and recreates them for every chat
     * except the one that is currently open.
     */
    public final void refreshNotifications() {
        // Cancelling first is what removes the open chat's notification, since updateOtherChats
        // skips that chat.
        cancelAllChats();
        updateOtherChats();
    }

    private synchronized void updateOtherChats() {
        List<Chat> chats = chatRepository.getChatList();
        for (Chat chat : chats) {
            // equals returns false when openChatName is null, so every chat is updated then.
            if (!chat.getName().equals(openChatName)) {
                updateChatNotification(chat.getName());
            }
        }
    }

    private synchronized void updateChatNotification(String chatName) {
        Logger2.debug2(TAG, "Triggered notification update for chat: " + chatName);

        Chat chat = chatRepository.findChat(chatName);
        if (chat != null) {

            List<ChatMessage> allMessages = chatRepository.getMessages(chatName, timeProvider.getLabel());
            // With no messages, or when shouldNotify fails, the notification is cancelled instead
            // of rebuilt.
            if (!allMessages.isEmpty() && shouldNotify(chat)) {
                ChatTitle chatTitle = chatDetails.describeChatSync(chat.getName());
                int messageId = chatNotificationId(chat.getName());
                // The size of the message list becomes the count shown in the title.
                Notification notification = notificationBuilder.buildChatNotification(chat, chatTitle, allMessages.size());
                // buildChatNotification returns null when no history is stored for the chat, and
                // then nothing is posted.
                if (notification != null) notificationManager.notify(messageId, notification);
            } else {
                cancelNotification(chatName);
            }
        }
    }

    /**
     * Unlike updateChatNotification, this does not cancel anything when the chat should not
     * notify.
     */
    public final synchronized void postNotificationWithText(String chatName, String message) {
        Chat chat = chatRepository.findChat(chatName);
        if (chat != null && shouldNotify(chat)) {
            List<ChatMessage> allMessages = chatRepository.getMessages(chatName, timeProvider.getLabel());
            ChatTitle chatTitle = chatDetails.describeChatSync(chat.getName());
            int messageId = chatNotificationId(chat.getName());
            Notification notification = notificationBuilder.buildChatNotificationWithText(chat, chatTitle, message, allMessages.size());
            notificationManager.notify(messageId, notification);
        }
    }

    private boolean shouldNotify(Chat chat) {
        // Muting is checked against chatMuteState's current time in milliseconds.
        return !chat.isMuted(chatMuteState.getTimeMillis()) && !chat.getName().equals(openChatName);
    }

    public final void postMessageNotification(ChatMessage message, String chatName, boolean isOnline) {
        Chat chat = chatRepository.findChat(chatName);
        if (chat != null && shouldNotify(chat)) {
            List<ChatMessage> allMessages = chatRepository.getMessages(chatName, timeProvider.getLabel());
            ChatTitle chatTitle = chatDetails.describeChatSync(chat.getName());
            // Resolves the sender's display name from message.getFrom() for the message line.
            String name = contactNameResolver.getName(message.getFrom(), null);
            int messageId = chatNotificationId(chat.getName());
            Notification notification = notificationBuilder.buildMessageNotification(message, chat, chatTitle, name, allMessages.size(), isOnline);
            notificationManager.notify(messageId, notification);
        }
    }


}
