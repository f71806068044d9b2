package com.meltarix.portal.mobilemessenger.xmpp;

/**
 * Possible states of the XMPP connection.
 */
public enum ConnectionState {
    /**
     * The connection is closed.
     */
    OFFLINE,

    /**
     * The connection is open, but we are not authenticated yet.
     */
    WAITING_FOR_AUTH,

    /**
     * The connection is open and we are authenticated.
     */
    ONLINE
}
