/*
 * Wraps a ChatMessage as a row in a diffed, sorted message list. Rows are identified by message id
 * and sorted newest first by the message's proper time. Fields added after construction, such as
 * author, chat name, encrypted data ids and links, are compared in equals and hashCode so content
 * changes show up in diffs. The deleted flag is kept separately from the message and feeds
 * isDeleted.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DiffingListUpdater;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;

import java.util.ArrayList;
import java.util.List;

public final class ChatMessageItem implements DiffingListUpdater.Identifiable<ChatMessageItem>, SortedIndexList.Pinnable, Comparable<ChatMessageItem> {

    public String authorName;

    public String chatName;

    public Long encryptedDataId;

    public Long encryptedFileMediaTypeDataId;

    public RealEmotion emotion;

    /**
     * Kept apart from the message and left out of equals and hashCode.
     */
    public boolean deleted;

    public final ChatMessage message;

    public final List<String> links;

    @Override
    public final boolean isSameItem(ChatMessageItem o) {
        ChatMessageItem other = (ChatMessageItem) o;
        // Uses equals on the id object, so two separate messages with equal ids count as the same
        // row.
        return message.getId().equals(other.message.getId());
    }

    @Override
    public final int compareTo(ChatMessageItem o) {
        ChatMessageItem other = (ChatMessageItem) o;
        ChatMessage message = this.message;
        // Comparing other to this puts later times first. A message at 10 against one at 5 gives
        // 5.compareTo(10) < 0, so the 10 message sorts first.
        return other.message.getProperTime().compareTo(message.getProperTime());
    }

    public ChatMessageItem(ChatMessage message) {
        // Stores a copy, so later changes to the caller's message do not affect this item.
        this.message = message.copy();
        links = new ArrayList<>();
    }

    @Override
    public final boolean isDeleted() {
        return deleted;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ChatMessageItem other = (ChatMessageItem) o;
            // The emotion and deleted fields are not compared.
            if (!message.equals(other.message)) {
                return false;
            }
            if (links != null ? !links.equals(other.links) : other.links != null) {
                return false;
            }
            if (authorName != null ? !authorName.equals(other.authorName) : other.authorName != null) {
                return false;
            }
            if (chatName != null ? !chatName.equals(other.chatName) : other.chatName != null) {
                return false;
            }
            if (encryptedDataId != null ? !encryptedDataId.equals(other.encryptedDataId)
                    : other.encryptedDataId != null) {
                return false;
            }
            if (encryptedFileMediaTypeDataId != null) {
                return encryptedFileMediaTypeDataId.equals(other.encryptedFileMediaTypeDataId);
            }
            return other.encryptedFileMediaTypeDataId == null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same six fields as equals, in the same order.
        return ((((message.hashCode() * 31 + links.hashCode()) * 31
                + (authorName != null ? authorName.hashCode() : 0)) * 31
                + (chatName != null ? chatName.hashCode() : 0)) * 31
                + (encryptedDataId != null ? encryptedDataId.hashCode() : 0)) * 31
                + (encryptedFileMediaTypeDataId != null ? encryptedFileMediaTypeDataId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ChatMessageItem{message=" + message + ", links=" + links + ", authorName='" + authorName
                + "', chatName='" + chatName + "', encryptedDataId=" + encryptedDataId
                + ", encryptedFileMediaTypeDataId=" + encryptedFileMediaTypeDataId + ", deleted=" + deleted + "}";
    }
}
