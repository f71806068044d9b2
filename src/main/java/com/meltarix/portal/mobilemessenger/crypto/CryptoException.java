package com.meltarix.portal.mobilemessenger.crypto;

import java.io.IOException;

/**
 * I/O exception carrying a message that describes the failure.
 *
 */
public final class CryptoException extends IOException {

    /**
     * Extends IOException, so handlers for I/O failures also catch this.
     */
    public CryptoException(String message) {
        super(message);
    }
}
