/*
 * Treats a message as expired once more than 10 seconds have passed since its time, and marks it
 * FAILED in the store.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;

import java.util.concurrent.TimeUnit;

public final class ExpiredMessageHandler implements ExpiryPolicy<ChatMessage> {

    private final ChatMessageStore store;
    private final long expiryMillis;

    public ExpiredMessageHandler(final ChatMessageStore store) {
        this.store = store;
        this.expiryMillis = TimeUnit.SECONDS.toMillis(10);
    }

    @Override
    public final boolean isExpired(final ChatMessage o) {
        final long t = o.getTime();
        // The test is strictly greater: with getTime 1000, a current time of 11000 is not expired
        // but 11001 is. The time must be on the System.currentTimeMillis clock.
        return System.currentTimeMillis() - t > expiryMillis;
    }

    @Override
    public final void handleExpired(final ChatMessage o) {
        o.setState(ChatMessage.State.FAILED);
        store.updateMessage(o);
    }
}
