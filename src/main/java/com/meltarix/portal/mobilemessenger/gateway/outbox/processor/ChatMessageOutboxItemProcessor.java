/*
 * Resends one message through MessageSender and waits on the result with a 5300 ms timeout. A
 * RuntimeException from the send or the wait marks the message RETRY and saves it without
 * rethrowing. Checked exceptions go to the caller, and SendingOutboxComponent then also marks the
 * message RETRY.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

import static com.meltarix.portal.mobilemessenger.gateway.log.Logger2.debug2;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageSender;

import java.util.concurrent.TimeUnit;

public final class ChatMessageOutboxItemProcessor implements ItemProcessor<ChatMessage> {

    private static final String LOG_TAG = "ChatMessageOutboxItemProcessor";
    private final MessageSender client;
    private final ChatMessageStore store;

    public ChatMessageOutboxItemProcessor(final MessageSender client, final ChatMessageStore store) {
        this.client = client;
        this.store = store;
    }

    @Override
    public final void process(final ChatMessage message) throws Exception {
        debug2(LOG_TAG, "Sending " + message.toString());
        try {
            message.getTo();
            client.resendMessage(message).timeout(5300, TimeUnit.MILLISECONDS).await();
        } catch (RuntimeException re) {
            message.setState(ChatMessage.State.RETRY);
            store.updateMessage(message);
            debug2(LOG_TAG, "Outbox Timeout sending message" + message.toString());
        }
    }
}
