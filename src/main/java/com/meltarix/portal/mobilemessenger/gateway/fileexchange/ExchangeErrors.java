/*
 * Builds FileExchangeError values for a failed HTTP response or a network exception and hands each
 * to the callback's onError. A 403 becomes EXPIRED_URL and a network failure carries code -1.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;

public final class ExchangeErrors {

    public static void reportHttpError(FileExchangeCallback callback, int httpCode, XFile file) {
        FileExchangeError.ErrorKind kind;
        if (httpCode == 403) {
            kind = FileExchangeError.ErrorKind.EXPIRED_URL;
        } else {
            kind = FileExchangeError.ErrorKind.HTTP;
        }
        callback.onError(new FileExchangeError(kind, httpCode, null, file));
    }

    public static void reportNetworkError(FileExchangeCallback callback, Throwable ex, XFile file) {
        callback.onError(new FileExchangeError(FileExchangeError.ErrorKind.NETWORK, -1, ex, file));
    }

}
