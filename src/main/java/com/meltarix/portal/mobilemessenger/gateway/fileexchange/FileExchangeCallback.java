/*
 * Receives the result of a file exchange, either success or error.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

public interface FileExchangeCallback<T> {
    void onSuccess(FileExchangeSuccess<T> s);

    void onError(FileExchangeError e);
}
