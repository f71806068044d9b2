/*
 * Applies deletion events to local storage. A room event either marks the chat read up to a point
 * or removes the chats of that room. A message event deletes the stored message found by its
 * remote id, through a store call named for also handling an emptied chat.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import javax.annotation.Nonnull;

public final class HistoryDeleteProcessor implements HistoryDeleteHandler {
    private final ChatGateway roomStore;
    private final ChatMessageStore messageStore;

    public HistoryDeleteProcessor(final ChatGateway roomStore, final ChatMessageStore messageStore) {
        this.messageStore = messageStore;
        this.roomStore = roomStore;
    }

    @Override
    public final void onRoomDeleted(@Nonnull String chatId, long clearedUntil) {
        Logger2.debug2("HistoryDeleteProcessorImpl", "Received room deleted event for room: " + chatId);
        // Zero counts as a cleared point and takes the mark-read branch; only a negative
        // clearedUntil, such as -1, removes the chats of chatId.
        if (clearedUntil >= 0L) {
            this.roomStore.markChatRead(chatId, clearedUntil);
        } else {
            this.roomStore.removeChatsOf(chatId);
        }
    }

    @Override
    public final void onMessageDeleted(@Nonnull String chatId, @Nonnull String messageId) {
        StringBuilder builder = new StringBuilder();
        builder.append("Received message deleted event for message: ");
        builder.append(messageId);
        builder.append(" in room: ");
        builder.append(chatId);
        Logger2.debug2("HistoryDeleteProcessorImpl", builder.toString());
        // The lookup uses only the remote message id; chatId appears solely in the log text.
        ChatMessage message = this.messageStore.findByRemoteId(messageId);
        // a message this client never stored has nothing to delete
        if (message != null) {
            this.messageStore.deleteMessageAndEmptyChat(message);
        }
    }
}
