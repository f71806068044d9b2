/*
 * Receives deletion events for a chat room, carrying a clearedUntil value, and for one message
 * within a room.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import javax.annotation.Nonnull;

public interface HistoryDeleteHandler {
    void onRoomDeleted(@Nonnull String chatId, long clearedUntil);

    void onMessageDeleted(@Nonnull String chatId, @Nonnull String messageId);
}
