/*
 * Describes why a file exchange failed: its kind, its HTTP code or 0, an optional exception and
 * optionally the file involved. ExchangeErrors and the upload code in JavaFileExchangeProvider
 * build it and pass it to FileExchangeCallback.onError.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;

public final class FileExchangeError {
    public enum ErrorKind {
        CONVERSION, HTTP, NETWORK, UNEXPECTED, ENCRYPTION, EXPIRED_URL, BAD_REQUEST
    }

    public final ErrorKind kind;
    public final Throwable cause;
    private final XFile file;
    private final long timestamp;
    private final int httpCode;

    /**
     * Leaves file null; the encryption-failure path in JavaFileExchangeProvider uses this form
     * with code 0.
     */
    public FileExchangeError(ErrorKind kind, int httpCode, Throwable cause) {
        this.kind = kind;
        this.httpCode = httpCode;
        this.cause = cause;
        timestamp = 0;
        file = null;
    }

    public FileExchangeError(ErrorKind kind, int httpCode, Throwable cause, XFile file) {
        this.kind = kind;
        this.httpCode = httpCode;
        this.cause = cause;
        // Both constructors set timestamp to 0.
        this.timestamp = 0;
        this.file = file;
    }

    /**
     * Adds the HTTP code only when it is non-zero, so code 0 from an encryption failure is omitted
     * but -1 from a network failure appears.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileExchangeError of kind ").append(kind);
        if (httpCode != 0)
            sb.append(" (HTTP code ").append(httpCode).append(")");
        if (cause != null) {
            sb.append(" (exception ").append(cause).append(")");
        }
        return sb.toString();
    }
}
