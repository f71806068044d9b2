/*
 * Holds a room name change and/or member affiliation changes as a group chat message. It is built
 * by copying another ChatMessage, with its type forced to ROOM_STATUS and its chat type to GROUP.
 * RoomManagerImpl reads roomName first and uses the affiliation map only when no name is set.
 */
package com.meltarix.portal.mobilemessenger.gateway.room;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

import java.util.HashMap;
import java.util.Map;

public final class RoomStatusMessage extends ChatMessage {

    /**
     * Room name change.
     */
    final String roomName;

    /**
     * Member affiliation changes, keyed by user ID.
     */
    final Map<String, AffiliationChange> affiliationChanges;

    public RoomStatusMessage(ChatMessage original, String roomName, Map<String, AffiliationChange> affiliationChanges) {
        super(original.getId(), original.getTime(), original.getServerTime(), original.getProperTime(),
                original.getFrom(), original.getMessage(), original.getState(), Type.ROOM_STATUS,
                original.getFailureReason(), original.getArchiveId(), original.getChatId(),
                original.getMessageId(), original.getEncryptedDataId(), original.getFileMediaType(),
                original.getFileMediaTypeEncryptedDataId(),  original.isDeleted(),
                original.getRealEmotionElementId(), original.getEncryptedRealEmotionDataId(),
                original.getMimeType(), original.getMimeTypeEncryptedDataId());

        // These values are not part of the superclass constructor, so they are copied separately;
        // this keeps the parsed group JID that storeMessage needs to find the room.
        setParsedGroupJid(original.getParsedGroupJid());
        setTo(original.getTo());
        setToResource(original.getToResource());
        setChatType(ChatType.GROUP);

        this.roomName = roomName;
        // The map is copied, so later changes to the caller's map do not affect this message; a
        // null map throws NullPointerException.
        this.affiliationChanges = new HashMap<>(affiliationChanges);
    }

    /** Kinds of affiliation change. */
    public enum AffiliationChange {
        /**
         * OWNER_CHANGED leaves RoomManagerImpl's member cache unchanged and triggers no key
         * lookup.
         */
        OWNER_CHANGED,
        MEMBER_ADDED,
        MEMBER_LEFT
    }

    @Override
    public String toString() {
        return super.toString() + ", roomName: " + roomName + ", affiliationChanges: " + affiliationChanges;
    }
}
