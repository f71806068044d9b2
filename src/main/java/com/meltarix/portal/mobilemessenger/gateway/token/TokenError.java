package com.meltarix.portal.mobilemessenger.gateway.token;

import retrofit2.HttpException;

/**
 * A failed token request. The error code is the HTTP status, 0 when no answer came; the error
 * message is the answer's "error" text.
 */
public class TokenError extends Exception {

    private final int errorCode;
    private final String errorMessage;

    public TokenError(Throwable cause) {
        super(cause);
        this.errorCode = 0;
        this.errorMessage = null;
    }

    public TokenError(HttpException cause, int errorCode, String errorMessage) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The server refused the request itself (4xx other than timeout and rate limit): sending it
     * again can't succeed.
     */
    public boolean isPermanent() {
        return errorCode >= 400 && errorCode < 500 && errorCode != 408 && errorCode != 429;
    }
}
