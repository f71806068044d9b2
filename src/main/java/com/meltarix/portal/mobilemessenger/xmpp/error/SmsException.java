/*
 * Defines the checked exception for SMS operations, where each failure is one of four ErrorCode
 * values. Instances come only from the static factories, because the constructor is private. Only
 * USER_ALREADY_REGISTERED carries a message, and equals and hashCode take that message into
 * account only for that code.
 */
package com.meltarix.portal.mobilemessenger.xmpp.error;

public final class SmsException extends Exception {

    /**
     * The failure category, and the sole value the other three codes are compared and hashed by.
     */
    public final ErrorCode errorCode;
    /**
     * Non-null only when built by userAlreadyRegistered; the other factories pass null.
     */
    public final String message;

    public static SmsException invalidPhoneNumber() {
        return new SmsException(ErrorCode.INVALID_PHONE_NUMBER, null);
    }

    public static SmsException userAlreadyRegistered(final String message) {
        return new SmsException(ErrorCode.USER_ALREADY_REGISTERED, message);
    }

    public static SmsException quotaExceeded() {
        return new SmsException(ErrorCode.QUOTA_EXCEEDED, null);
    }

    public static SmsException generalError() {
        return new SmsException(ErrorCode.GENERAL_ERROR, null);
    }

    public enum ErrorCode {
        INVALID_PHONE_NUMBER,
        USER_ALREADY_REGISTERED,
        QUOTA_EXCEEDED,
        GENERAL_ERROR
    }

    private SmsException(final ErrorCode errorCode, final String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SmsException that = (SmsException) o;
        if (errorCode != that.errorCode) {
            return false;
        }
        // At this point the codes match. For any code other than USER_ALREADY_REGISTERED the
        // objects are then equal, so two quotaExceeded() results compare equal. For
        // USER_ALREADY_REGISTERED the messages must also match.
        return errorCode != ErrorCode.USER_ALREADY_REGISTERED || message.equals(that.message);
    }

    @Override
    public int hashCode() {
        // Follows equals: the message is mixed in only for USER_ALREADY_REGISTERED, so objects
        // that are equal always produce equal hashes.
        int result = errorCode.hashCode();
        if (errorCode == ErrorCode.USER_ALREADY_REGISTERED) {
            result = 31 * result + message.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints only the code name, for example "QUOTA_EXCEEDED", and leaves out the message.
        return errorCode.name();
    }
}
