/*
 * Contract for building and sending chat messages. The create methods return a new message for a
 * recipient and chat type. Each send method returns an rx Completable for a private or group chat;
 * the file variants take the recipient as a separate argument, and resendMessage sends an existing
 * message again.
 */
package com.meltarix.portal.mobilemessenger.gateway.sending;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import javax.annotation.Nonnull;

import rx.Completable;

public interface MessageSender {
    ChatMessage createMessage(String to, String message, ChatMessage.ChatType chatType);

    ChatMessage createMessageWithEmotion(String to, String message, String emoticonId,
                                         ChatMessage.ChatType chatType);

    Completable sendPrivateMessage(@Nonnull ChatMessage chatMessage);

    Completable sendPrivateFileMessage(@Nonnull String to, @Nonnull ChatMessage chatMessage);

    Completable sendGroupMessage(@Nonnull ChatMessage chatMessage);

    Completable sendGroupFileMessage(@Nonnull String to, @Nonnull ChatMessage chatMessage);

    Completable sendPrivateMessageTracked(@Nonnull ChatMessage chatMessage);

    Completable sendGroupMessageTracked(@Nonnull ChatMessage chatMessage);

    Completable resendMessage(@Nonnull ChatMessage chatMessage);
}
