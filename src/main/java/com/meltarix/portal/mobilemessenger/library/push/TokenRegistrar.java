package com.meltarix.portal.mobilemessenger.library.push;

/**
 * Registers the push token with the backend and says how that went.
 */
public interface TokenRegistrar {

    Result registerToken(String token);

    enum Result {
        SUCCESS,
        /** Not sent, and sending again won't help until something changes (no token, logged out). */
        NOT_SENT,
        /** Sending failed; another attempt may succeed. */
        SEND_FAILED
    }
}
