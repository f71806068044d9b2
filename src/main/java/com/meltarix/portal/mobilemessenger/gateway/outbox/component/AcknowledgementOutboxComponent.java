/*
 * Passes every delivered message outside group chats to a MessageStoreProcessor, then records the
 * accepted ones in the same store with markDeliveryAcknowledged. process and hasPending each
 * reload the list from the store, so the list can differ between the two calls.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.component;

import static com.meltarix.portal.mobilemessenger.gateway.log.Logger2.debug2;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.MessageStoreProcessor;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public final class AcknowledgementOutboxComponent implements MessageOutboxComponent<ChatMessage> {

    private static final String LOG_TAG = "MessageDeliveryAcknowledgementOutboxComponent";
    private final MessageStoreProcessor sender;
    private final ChatMessageStore store;

    public AcknowledgementOutboxComponent(final ChatMessageStore store, final MessageStoreProcessor sender) {
        this.store = store;
        this.sender = sender;
    }

    @Override
    public final void process() {
        // Delivered messages from the store are the ones to acknowledge. An empty list sends
        // nothing but still passes an empty list to markDeliveryAcknowledged.
        List<ChatMessage> toSend = loadMessages();
        debug2(LOG_TAG, "Messages to acknowledge: " + toSend);
        List<ChatMessage> sent = new LinkedList<>();
        try {
            for (ChatMessage message : toSend) {
                try {
                    sender.process(message);
                    // Added only after process returns; a message whose send throws IOException is
                    // logged and left out of the list handed to the store.
                    sent.add(message);
                    debug2(LOG_TAG, "Acknowledged" + message.getMessageId() + " successfully!");
                } catch (IOException e) {
                    debug2(LOG_TAG, e.getLocalizedMessage());
                }
            }
        } finally {
            // Runs in a finally block, so messages sent before a RuntimeException escaped the loop
            // are still marked; the log text is the same after partial success.
            debug2(LOG_TAG, "Acknowledged all messages!");
            store.markDeliveryAcknowledged(sent);
        }
    }

    @Override
    public final boolean hasPending() {
        return loadMessages().size() > 0;
    }

    private List<ChatMessage> loadMessages() {
        return store.getDeliveredOutsideGroupChats();
    }
}
