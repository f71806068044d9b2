/*
 * Passes each message to ChatService.sendMessage; an IOException from it reaches the caller, and
 * AcknowledgementOutboxComponent then keeps that message out of the acknowledged list.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;

import java.io.IOException;

public final class MessageStoreProcessor implements ItemProcessor<ChatMessage> {

    private final ChatService persister;

    public MessageStoreProcessor(ChatService persister) {
        this.persister = persister;
    }

    @Override
    public final void process(ChatMessage message) throws IOException {
        persister.sendMessage(message);
    }
}
