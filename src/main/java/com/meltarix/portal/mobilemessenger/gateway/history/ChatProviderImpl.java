/*
 * Opens chats through the gateway's getOrCreateChat with the third argument fixed to true.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.GatewayDataContract;

public final class ChatProviderImpl implements ChatProvider {
    private final ChatGateway roomStore;
    private final ChatMessageStore messageStore;
    private final GatewayDataContract chatFactory;
    private final int pageLimit;

    public ChatProviderImpl(final ChatGateway roomStore, final ChatMessageStore messageStore, final GatewayDataContract chatFactory) {
        this.roomStore = roomStore;
        this.messageStore = messageStore;
        this.chatFactory = chatFactory;
        this.pageLimit = 150;
    }

    @Override
    public final Chat openChat(String conversationId, String peerUserId) {
        // conversationId and peerUserId are passed through unchanged, and the gateway's Chat is
        // returned as it is.
        return this.roomStore.getOrCreateChat(conversationId, peerUserId, true);
    }
}
