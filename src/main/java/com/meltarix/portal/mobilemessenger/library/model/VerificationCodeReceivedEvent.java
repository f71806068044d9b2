package com.meltarix.portal.mobilemessenger.library.model;

/**
 * Event bus payload carrying a registration verification code that arrived by SMS.
 */
public class VerificationCodeReceivedEvent {
    public final String code;

    public VerificationCodeReceivedEvent(String code) {
        this.code = code;
    }
}
