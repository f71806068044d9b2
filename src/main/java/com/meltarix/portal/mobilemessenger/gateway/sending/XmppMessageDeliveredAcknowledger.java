/*
 * Acknowledges a chat message by sending it through ChatService and then marking it
 * delivery-acknowledged in the ChatMessageStore. The store is updated only after the send returns
 * without an IOException. On an IOException the failure is logged at info level and swallowed, so
 * the caller is not told and the stored state stays unchanged.
 */
package com.meltarix.portal.mobilemessenger.gateway.sending;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nonnull;

public final class XmppMessageDeliveredAcknowledger implements MessageDeliveredAcknowledger {
    private final ChatService connectionManager;
    private final ChatMessageStore messageStore;

    public XmppMessageDeliveredAcknowledger(final ChatService connectionManager,
                                            final ChatMessageStore messageStore) {
        this.connectionManager = connectionManager;
        this.messageStore = messageStore;
    }

    @Override
    public final void acknowledge(@Nonnull ChatMessage message) {
        try {
            connectionManager.sendMessage(message);

            // The store method takes a list, so a one-element list marks just this message.
            this.messageStore.markDeliveryAcknowledged(Collections.singletonList(message));
        } catch (IOException e) {
            Logger2.info2("XMPPMessageDeliveredAcknowledger",
                    e.getLocalizedMessage());
        }

    }
}
