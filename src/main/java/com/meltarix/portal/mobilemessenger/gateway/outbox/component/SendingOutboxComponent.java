/*
 * Resends, one at a time, the text messages that have a recipient in the conversation named by the
 * settings label, passing each through an ExpiringItemProcessor. Each message is saved as
 * IN_PROGRESS before the attempt and saved again as RETRY if anything throws. Expired messages are
 * left to the processor's expiry policy.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.component;

import static com.meltarix.portal.mobilemessenger.gateway.log.Logger2.debug2;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ExpiringItemProcessor;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.Labeled;

import java.util.ArrayList;
import java.util.List;

public final class SendingOutboxComponent implements MessageOutboxComponent<ChatMessage> {

    private static final String TAG = "MessageSendingOutboxComponent";
    private final Labeled settings;
    private final ChatMessageStore store;
    /**
     * Wraps the sender with an expiry check, so an expired message goes to its policy instead of
     * being sent, right after this class has marked it IN_PROGRESS.
     */
    private final ExpiringItemProcessor<ChatMessage> processor;

    public SendingOutboxComponent(final ChatMessageStore store, final Labeled settings,
                                  final ExpiringItemProcessor<ChatMessage> processor) {
        this.store = store;
        this.settings = settings;
        this.processor = processor;
    }

    @Override
    public final void process() {
        List<ChatMessage> outgoing = loadPending();
        debug2(TAG, "Have " + outgoing.size() + " to send out");

        for (ChatMessage message : outgoing) {
            debug2(TAG, "Resending message: " + message);
            try {
                // State is set and the message passed to updateMessage before sending. On any
                // Exception it goes back with RETRY, so one failure never stops the loop.
                message.setState(ChatMessage.State.IN_PROGRESS);
                store.updateMessage(message);
                processor.process(message);
            } catch (Exception e) {
                message.setState(ChatMessage.State.RETRY);
                store.updateMessage(message);
                debug2(TAG, "Failed to send message: " + message);
                debug2(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public final boolean hasPending() {
        // Costs a full load pass, including the fill step for every message in the conversation.
        return loadPending().size() > 0;
    }

    private List<ChatMessage> loadPending() {
        List<ChatMessage> toResend = new ArrayList<>();
        // Every message in the conversation goes through fillRecipientAndChatType, including the skipped
        // ones. hasPending runs this same pass.
        for (ChatMessage message : store.getByConversation(settings.getLabel())) {
            store.fillRecipientAndChatType(message);
            // Example: a TEXT message whose recipient is still empty after filling is skipped, as
            // is any non-TEXT message whatever its recipient.
            if (message.getType() == ChatMessage.Type.TEXT && StringUtils.isNotEmpty(message.getTo())) {
                toResend.add(message);
            }
        }
        return toResend;
    }
}
