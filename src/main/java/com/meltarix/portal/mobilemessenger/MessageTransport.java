/*
 * Declares a message transport's lifecycle: connect, register a listener, send chat messages,
 * disconnect and close.
 */
package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public interface MessageTransport {
    /**
     * Connect the transport
     */
    void connect();

    void addListener(LoginErrorType proxyLoginListener);

    void sendMessage(ChatMessage message);

    void disconnect();

    void close();
}
