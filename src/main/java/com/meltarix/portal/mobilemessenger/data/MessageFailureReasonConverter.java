/*
 * Maps ChatMessage.FailureReason to and from an Integer database value, and a null reason is
 * stored as null. The Object overloads cast their argument and delegate to the typed ones.
 */
package com.meltarix.portal.mobilemessenger.data;

public class MessageFailureReasonConverter {

    public Object convertToDatabaseValue(Object value) {
        return this.convertToDatabaseValue((ChatMessage.FailureReason)value);
    }

    public Object convertToEntityProperty(Object value) {
        return this.convertToEntityProperty((Integer)value);
    }

    /**
     * There is no null check here: the Integer, null included, goes straight to fromInteger.
     */
    public ChatMessage.FailureReason convertToEntityProperty(Integer integer) {
        return ChatMessage.FailureReason.fromInteger(integer);
    }

    public Integer convertToDatabaseValue(ChatMessage.FailureReason failureReason) {
        Integer ret = null;
        if (failureReason != null) {
            ret = failureReason.getValue();
        }
        return ret;
    }
}
