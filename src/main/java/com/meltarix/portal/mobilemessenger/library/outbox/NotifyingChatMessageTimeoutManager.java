/*
 * Wraps another ExpiryPolicy for chat messages and adds a retry limit and a user notification on
 * top of it. isExpired reports a message expired only when a retry count kept in SharedPreferences
 * has reached 3 and the wrapped policy also says it is expired. handleExpired first lets the
 * wrapped policy handle the message, then looks up the message's chat and posts a failed-send
 * notification for it.
 */
package com.meltarix.portal.mobilemessenger.library.outbox;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiryPolicy;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;

public final class NotifyingChatMessageTimeoutManager implements ExpiryPolicy {

    /**
     * Wrapped policy that makes the actual expiry decision and does the expired-message handling;
     * this class only gates it and notifies.
     */
    private final ExpiryPolicy<ChatMessage> outbox;

    private final ChatNotificationManager notificationHelper;

    private final SharedPreferences preferences;

    private final ChatGateway chatRepository;

    public NotifyingChatMessageTimeoutManager(final ExpiryPolicy<ChatMessage> outbox,
                                              final ChatNotificationManager notificationHelper,
                                              final SharedPreferences preferences,
                                              final ChatGateway chatRepository) {
        this.outbox = outbox;
        this.notificationHelper = notificationHelper;
        this.preferences = preferences;
        this.chatRepository = chatRepository;
    }

    @Override
    public boolean isExpired(final Object item) {
        final ChatMessage message = (ChatMessage) item;
        // The count comes from a single shared key, not from the message, and is 0 when absent.
        // With 0, 1 or 2 stored the result is false whatever the wrapped policy says; && skips the
        // wrapped check in that case. From 3 upward the wrapped policy decides.
        final int retryCount = preferences.getInt("SP_KEY_RETRY_COUNT", 0);
        return retryCount >= 3 && this.outbox.isExpired(message);
    }

    @Override
    public void handleExpired(final Object item) {
        final ChatMessage message = (ChatMessage) item;
        // Leave message handling to wrapped expiry policy
        this.outbox.handleExpired(message);

        // Without a chat id there is no chat to look up, so only an error is logged; the wrapped
        // policy has already run in both branches.
        if(message.getChatId() != null){
            //Also notify the user about the failure
            final Chat chat = this.chatRepository.getChatById(message.getChatId());
            final ChatNotificationManager notificationManager = this.notificationHelper;
            final ChatTitle chatTitle = notificationManager.chatDetails.describeChatSync(chat.getName());
            // The notification id key is the chat name with a fixed suffix appended, and the
            // notification is built from the chat's id and the title looked up from the chat's
            // name.
            notificationManager.notificationManager.notify(
                    ChatNotificationManager.chatNotificationId(chat.getName() + "FAILED_NOTIFICATION_EXTRA"),
                    notificationManager.notificationBuilder.buildFailedNotification(chat.getId(), chatTitle));
        } else {
            Logger2.error("Null ChatId in NotifyingChatMessageTimeoutManager");
        }

    }

}
