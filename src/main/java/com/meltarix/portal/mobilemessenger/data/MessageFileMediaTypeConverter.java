/*
 * Maps ChatMessage.FileMediaType to and from an Integer database value via getValue and
 * fromInteger, and null maps to null in both directions.
 */
package com.meltarix.portal.mobilemessenger.data;

public class MessageFileMediaTypeConverter {

    /**
     * The cast selects the typed overload; without it, this call would resolve to itself and
     * recurse.
     */
    public Object convertToDatabaseValue(Object value) {
        return this.convertToDatabaseValue((ChatMessage.FileMediaType)value);
    }

    public Object convertToEntityProperty(Object value) {
        return this.convertToEntityProperty((Integer)value);
    }

    public ChatMessage.FileMediaType convertToEntityProperty(Integer integer) {
        ChatMessage.FileMediaType ret = null;
        if (integer != null) {
            ret = ChatMessage.FileMediaType.fromInteger(integer);
        }
        return ret;
    }

    public Integer convertToDatabaseValue(ChatMessage.FileMediaType fileMediaType) {
        Integer ret = null;
        if (fileMediaType != null) {
            ret = fileMediaType.getValue();
        }
        return ret;
    }
}
