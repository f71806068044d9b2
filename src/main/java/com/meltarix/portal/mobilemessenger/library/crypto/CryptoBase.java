package com.meltarix.portal.mobilemessenger.library.crypto;

import fi.iki.elonen.NanoHTTPD;

/**
 * Adds nothing; all behavior is inherited from the superclass.
 */
public final class CryptoBase extends NanoHTTPD
{
    // NanoHTTPD has no constructor without a port
    public CryptoBase(int port)
    {
        super(port);
    }
}
