package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

/**
 * A finished file transfer: the file with the data the server gave it, and the HTTP status.
 */
public final class FileExchangeSuccess<T> {
    public final T file;
    public final int httpCode;

    public FileExchangeSuccess(T file, int httpCode) {
        this.file = file;
        this.httpCode = httpCode;
    }
}
