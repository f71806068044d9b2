/*
 * Maps ChatMessage.Type to the Integer stored for it and back.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * Stores ChatMessage.Type as its integer value.
 */
public class MessageTypeConverter {

    /**
     * Passes the stored Integer, null included, straight to Type.fromInteger.
     */
    public ChatMessage.Type convertToEntityProperty(Integer integer) {
        return ChatMessage.Type.fromInteger(integer);
    }

    /**
     * A null type maps to a null value instead of throwing.
     */
    public Integer convertToDatabaseValue(ChatMessage.Type value) {
        return value == null ? null : value.getValue();
    }
}
