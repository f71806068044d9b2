/*
 * Maps ChatMessage.State to the Integer stored for it and back.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * Stores ChatMessage.State as its integer value.
 */
public class MessageStateConverter {

    /**
     * Hands the stored Integer, null included, straight to State.fromInteger.
     */
    public ChatMessage.State convertToEntityProperty(Integer integer) {
        return ChatMessage.State.fromInteger(integer);
    }

    /**
     * A null state maps to a null value instead of throwing.
     */
    public Integer convertToDatabaseValue(ChatMessage.State value) {
        return value == null ? null : value.getValue();
    }
}
