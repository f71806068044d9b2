package com.meltarix.portal.android.lib.listeners;

/**
 * Callback receiving a message.
 */
public interface MessageListener {

    /**
     * Receives one message string on each call.
     */
    void onMessage(String message);
}
