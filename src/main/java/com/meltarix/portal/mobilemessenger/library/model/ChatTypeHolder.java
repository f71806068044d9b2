/*
 * Wraps a chat type and rejects UNKNOWN with an IllegalArgumentException at construction. A null
 * type does not match that check and is stored as is.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public final class ChatTypeHolder {
    public final ChatMessage.ChatType chatType;

    public ChatTypeHolder(ChatMessage.ChatType chatType) {
        if (chatType == ChatMessage.ChatType.UNKNOWN) {
            throw new IllegalArgumentException("Can't use UNKNOWN type here!");
        }
        this.chatType = chatType;
    }
}
