package com.meltarix.portal.mobilemessenger.gateway.room;

import java.util.List;
import java.util.Map;

/**
 * Creates messages in a human-readable format for any kind of status changes of a room.
 */
public interface RoomMessageFormatter {
    /**
     * @param roomName {@link RoomStatusMessage#roomName}
     * @return the human-readable message text for the room title change event
     */
    String formatRoomName(String roomName);

    /**
     * @param participants all users participating in a room
     * @return the default room title to show in the room list and room chat
     */
    String formatTitle(List<String> participants);

    /**
     * @param affiliationChanges all affiliation changes in a chat
     * @return human-readable list of all affiliation changes
     * @see RoomStatusMessage#affiliationChanges
     */
    String formatAffiliationChanges(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges);
}
