/*
 * Holds one message to be shown in a notification: author, time, text, archive id, message type
 * and MIME type. All fields are mutable, and copyFrom overwrites an existing instance in place.
 * equals and hashCode compare all six fields, treating nulls as equal.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.Objects;

public final class NotificationMessage {

    public String author;

    public long time;

    public String message;

    public String archiveId;

    public ChatMessage.Type type;

    public String mimeType;

    public NotificationMessage(String author, long time, String message, String archiveId, ChatMessage.Type type,
            String mimeType) {
        this.author = author;
        this.time = time;
        this.message = message;
        this.archiveId = archiveId;
        this.type = type;
        this.mimeType = mimeType;
    }

    /**
     * Copies each field from other into this object; other must not be null.
     */
    public final void copyFrom(NotificationMessage other) {
        author = other.author;
        time = other.time;
        message = other.message;
        archiveId = other.archiveId;
        type = other.type;
        mimeType = other.mimeType;
    }

    @Override
    public final boolean equals(Object o) {
        // The same reference returns true straight away; otherwise all six fields must match.
        if (this != o) {
            if (o instanceof NotificationMessage) {
                NotificationMessage other = (NotificationMessage) o;
                if (Objects.equals(author, other.author) && time == other.time
                        && Objects.equals(message, other.message) && Objects.equals(archiveId, other.archiveId)
                        && Objects.equals(type, other.type) && Objects.equals(mimeType, other.mimeType)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = (author != null ? author.hashCode() : 0) * 31;
        // Folds the 64-bit time into an int by XOR of its high and low halves. For time = 2^32 +
        // 5, this gives 1 ^ 5 = 4.
        result = ((result + (int) (time ^ time >>> 32)) * 31 + (message != null ? message.hashCode() : 0)) * 31;
        result = (result + (archiveId != null ? archiveId.hashCode() : 0)) * 31;
        result = (result + (type != null ? type.hashCode() : 0)) * 31;
        return result + (mimeType != null ? mimeType.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "NotificationMessage(author=" + author + ", time=" + time + ", message=" + message + ", archiveId="
                + archiveId + ", type=" + type + ", mimeType=" + mimeType + ")";
    }
}
