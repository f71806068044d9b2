/*
 * Resends a queued invitation message from the outbox and blocks the calling thread until the send
 * finishes. process stores the message as IN_PROGRESS before sending and waits on the sender's
 * Completable. After a successful send process itself changes nothing more on the message.
 */
package com.meltarix.portal.mobilemessenger.library.outbox;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ItemProcessor;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;

import javax.inject.Inject;

public final class InviteChatMessageOutboxItemProcessor implements ItemProcessor {

    private final ChatMessageSender inviteSender;

    private final ChatMessageStore chatMessageRepository;

    @Inject
    public InviteChatMessageOutboxItemProcessor(final ChatMessageSender inviteSender,
                                                final ChatMessageStore chatMessageRepository) {
        this.inviteSender = inviteSender;
        this.chatMessageRepository = chatMessageRepository;
    }

    /**
     * Blocks until the send completes. Only runtime exceptions are handled: the message is marked
     * FAILED, passed to updateMessage again and logged. Any other exception propagates out of
     * process.
     */
    @Override
    public void process(final Object item) throws Exception {
        final ChatMessage message = (ChatMessage) item;

        try {
            // Storing IN_PROGRESS before the send lets readers of the store see the attempt while
            // await blocks.
            message.setState(ChatMessage.State.IN_PROGRESS);
            chatMessageRepository.updateMessage(message);

            // The recipient comes from the message itself; await rethrows a send failure as a
            // runtime exception, which the catch below handles.
            inviteSender.sendMessage(message.getTo(), message).await();
        } catch (final RuntimeException e) {
            // The IN_PROGRESS state stored above is overwritten here, otherwise the stored message
            // would keep showing an attempt in progress.
            message.setState(ChatMessage.State.FAILED);
            chatMessageRepository.updateMessage(message);

            Logger2.logThrowable(e, "Failed to resend invitation");
            Logger2.error("InviteChatMessageOutboxItemProcessor", "Failed to resend invitation", e);
        }
    }

}
