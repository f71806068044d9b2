/*
 * Throwable carrying a title, a message text and an SmsException as the error type, all set once
 * in the constructor and exposed as public final fields.
 */
package com.meltarix.portal.mobilemessenger.library.model;

import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;

public final class MessageException extends Throwable {

    public final String title;
    public final String message;
    public final SmsException errorType;

    public MessageException(String title, String message, SmsException errorType) {
        this.title = title;
        this.message = message;
        this.errorType = errorType;
    }
}
