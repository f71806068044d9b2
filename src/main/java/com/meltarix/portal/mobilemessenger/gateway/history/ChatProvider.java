/*
 * Opens the Chat for a conversation id and peer user id.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.data.Chat;

public interface ChatProvider {
    Chat openChat(String conversationId, String peerUserId);
}
