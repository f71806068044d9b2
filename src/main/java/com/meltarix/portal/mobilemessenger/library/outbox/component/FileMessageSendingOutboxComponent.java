/*
 * Sends the file messages held in a ChatMessageStore by passing each one to an ItemProcessor, as
 * the sendPending step of SendingOutboxComponent. Every message that the store's getAll returns
 * counts as pending. hasPending only tests that list for emptiness, while sendPending walks it and
 * records each message's state in the store around the hand-off. After a failure the message is
 * stored again and retryHandler.markConnected() is called before the next message is tried.
 */
package com.meltarix.portal.mobilemessenger.library.outbox.component;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ItemProcessor;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;

import java.util.List;

public final class FileMessageSendingOutboxComponent extends SendingOutboxComponent {
    private final ChatMessageStore chatMessageStore;
    private final ConnectionHelper retryHandler;
    private final ItemProcessor<ChatMessage> fileSink;

    public FileMessageSendingOutboxComponent(ChatMessageStore chatMessageStore, ConnectionHelper retryHandler, ItemProcessor<ChatMessage> fileSink) {
        this.chatMessageStore = chatMessageStore;
        this.retryHandler = retryHandler;
        this.fileSink = fileSink;
    }

    @Override
    public final boolean hasPending() {
        // Loads the full list just to check its size, so each call costs a complete store read.
        return this.pendingMessages().size() > 0;
    }

    private List<ChatMessage> pendingMessages() {
        return this.chatMessageStore.getAll();
    }

    @Override
    protected final void sendPending() {
        List<ChatMessage> pendingFileMessages = this.pendingMessages();
        Logger2.debug2("OCFileMessage", "Sending out " + pendingFileMessages.size() + " pending file messages");
        for (ChatMessage message : pendingFileMessages) {
            Logger2.debug2("OCFileMessage", "Sending: " + message);
            try {
                // The message is stored as IN_PROGRESS before processing, so each one is handed
                // over at most once per run. On failure it is stored as RETRY again, and one retry
                // is scheduled per failed message. The loop then moves on.
                message.setState(ChatMessage.State.IN_PROGRESS);
                this.chatMessageStore.updateMessage(message);
                this.fileSink.process(message);
            } catch (Exception e) {
                message.setState(ChatMessage.State.RETRY);
                this.chatMessageStore.updateMessage(message);
                this.retryHandler.markConnected();
                Logger2.error("OCFileMessage", "Failed to send message: " + message, e);
            }
        }
    }
}
