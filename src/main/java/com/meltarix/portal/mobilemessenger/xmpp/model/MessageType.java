/*
 * Kinds of chat stanza: content, archive and receipt replies, invitations, room and key updates,
 * and the chat-state values used for typing.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public enum MessageType {
    UNKNOWN,
    TEXT,
    FILE,
    HISTORY_RESULT,
    ARCHIVED_ACK,
    RECEIPT_DELIVERED,
    RECEIPT_READ,
    SMS_INVITATION,
    ROOM_CONFIG,
    ROOM_AFFILIATION,
    KEYBLOCK,
    COMPOSING,
    ACTIVE,
    GONE,
    INACTIVE,
    PAUSED;

    /**
     * Checks identity against each argument in turn; an empty call returns false.
     */
    public boolean isOneOf(MessageType... members) {
        for (MessageType type : members) {
            if (this == type) {
                return true;
            }
        }
        return false;
    }
}
