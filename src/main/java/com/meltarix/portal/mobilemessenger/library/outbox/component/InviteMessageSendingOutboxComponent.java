/*
 * Sends the invitation messages of the current user's conversation through an ItemProcessor.
 * pendingInvitations reads the store's messages for the conversation keyed by
 * UserPreferences.getLabel(), fills in recipient and chat type on each one, and keeps those whose
 * recipient is set and is not a JID. hasPending checks that this list is non-empty. process
 * rebuilds the list and hands each entry to inviteSink, marking an entry FAILED in the store when
 * that call throws. The class implements OutboxComponent directly, so no ServiceBinder binding
 * wraps the sending.
 */
package com.meltarix.portal.mobilemessenger.library.outbox.component;

import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.component.OutboxComponent;
import com.meltarix.portal.mobilemessenger.gateway.outbox.processor.ItemProcessor;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class InviteMessageSendingOutboxComponent implements OutboxComponent {
    private final ChatMessageStore chatMessageStore;
    private final UserPreferences userSession;
    private final ItemProcessor<ChatMessage> inviteSink;

    public InviteMessageSendingOutboxComponent(ChatMessageStore chatMessageStore, UserPreferences userSession, ItemProcessor<ChatMessage> inviteSink) {
        this.chatMessageStore = chatMessageStore;
        this.userSession = userSession;
        this.inviteSink = inviteSink;
    }

    @Override
    public final boolean hasPending() {
        return this.pendingInvitations().size() > 0;
    }

    /**
     * Every message in the conversation is passed to fillRecipientAndChatType, including those not returned.
     * Because hasPending calls this method, it has the same side effect.
     */
    private List<ChatMessage> pendingInvitations() {
        List arrayList = new ArrayList();
        List byConversation = this.chatMessageStore.getByConversation(this.userSession.getLabel());
        Logger2.debug2("InviteMessageSendingOutboxComponent", "all pending messages: " + byConversation);
        Iterator it = byConversation.iterator();
        while (it.hasNext()) {
            ChatMessage message = (ChatMessage) it.next();
            // Runs before the getTo() test below, so that test sees whatever this call sets on the
            // message.
            this.chatMessageStore.fillRecipientAndChatType(message);
            // Messages with a null recipient, and recipients with a JID (users), are left out:
            // an invitation goes to a phone number.
            if (message.getTo() != null && !StringUtils.isJid(message.getTo())) {
                arrayList.add(message);
            }
        }
        Logger2.debug2("InviteMessageSendingOutboxComponent", "invitations: " + arrayList);
        return arrayList;
    }

    @Override
    public final void process() {
        // The list is rebuilt here rather than reused from hasPending, so the store is read and
        // every message filled a second time.
        List pendingInvitations = this.pendingInvitations();
        Logger2.debug2("InviteMessageSendingOutboxComponent", "Sending out " + pendingInvitations.size() + " pending invitations");
        Iterator it = pendingInvitations.iterator();
        while (it.hasNext()) {
            ChatMessage message = (ChatMessage) it.next();
            Logger2.debug2("InviteMessageSendingOutboxComponent", "Sending: " + message);
            try {
                // On success nothing is written back here; any state change is left to inviteSink.
                // A failure does not stop the loop, and this component gives a FAILED message no
                // retry.
                this.inviteSink.process(message);
            } catch (Exception e) {
                message.setState(ChatMessage.State.FAILED);
                this.chatMessageStore.updateMessage(message);
                Logger2.debug2("InviteMessageSendingOutboxComponent", "Failed to send message: " + message);
            }
        }
    }
}
