/*
 * Filters parsed ChatMessageEvents: accept returns true when it has consumed an event and false to
 * let other handlers see it. Archived acknowledgements stamp server time and archive ID on the
 * stored sent message and mark it SENT. Delivery receipts in one-to-one chats either move the
 * stored message to DELIVERY_ACKNOWLEDGED or record a pending state by message ID. File, text and
 * SMS invitation messages go through handleMessage. handleMessage consumes and deletes a matching
 * pending state, then stores the message and acknowledges delivery.
 */
package com.meltarix.portal.mobilemessenger.xmpp;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.sending.MessageDeliveredAcknowledger;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatMessageEvent;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.model.MessageType;
import com.meltarix.portal.mobilemessenger.xmpp.model.StanzaFilter2;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Handles acknowledgements, deliveries and receipts. Puts messages into the
 * database ({@link ChatMessageStore}).
 */
public final class XmppChatMessageProcessor extends AbstractXmppBackend implements StanzaFilter2 {

    private final ChatMessageStore store;

    public XmppChatMessageProcessor(final ChatService chatService, final ChatMessageStore store) {
        super(chatService);
        this.store = store;
    }

    @Override
    public final boolean accept(final ChatMessageEvent event) {
        MessageType type = event.messageType;
        // Checked before the group test, so ARCHIVED_ACK events are consumed for group chats too,
        // whether or not anything is updated.
        if (type == MessageType.ARCHIVED_ACK) {
            if (!event.isDeliverable()) {
                ChatMessage chatMessage = toChatMessage(event);
                // Stored messages are keyed by original sender and message ID. If no match is
                // found, the event is only logged.
                ChatMessage currentMessage =
                        store.findByKeys(chatMessage.getFrom(), chatMessage.getMessageId());
                if (currentMessage != null) {
                    // A null server time keeps the stored value.
                    if (chatMessage.getServerTime() != null) {
                        currentMessage.setServerTime(chatMessage.getServerTime());
                    }
                    String newArchiveId = chatMessage.getArchiveId();
                    if (newArchiveId != null) {
                        // An archive ID can be filled once. An equal ID or a previously null one
                        // passes. A different one throws out of accept before updateMessage, so
                        // nothing is written.
                        if (currentMessage.getArchiveId() != null &&
                                !currentMessage.getArchiveId().equals(newArchiveId)) {
                                throw new IllegalStateException("Won't update existing archive ID " +
                                    currentMessage.getArchiveId() + " with " + newArchiveId);
                        }
                        currentMessage.setArchiveId(newArchiveId);
                    }
                    // Overwrites whatever state the stored message had.
                    currentMessage.setState(ChatMessage.State.SENT);
                    store.updateMessage(currentMessage);
                } else {
                    Logger2.debug2("XMPPChatMessageProcessor",
                            "Cannot update date for " + chatMessage.getId() + " with " + event);
                }
            } else {
                Logger2.debug2("XMPPChatMessageProcessor", "Got ACK in history: " + event);
            }
            return true;
        }
        // Group events other than ARCHIVED_ACK reach the final return false.
        if (!event.group) {
            ChatMessage.State state;
            if (type == MessageType.RECEIPT_DELIVERED) {
                Message message = (Message) event.stanza;
                DeliveryReceipt dr = DeliveryReceipt.from(message);
                // Bare JIDs drop the resource, so they compare with the user JID and the stored
                // sender keys.
                String from = message.getFrom().asBareJid().toString();
                String to = message.getTo().asBareJid().toString();
                state = ChatMessage.State.DELIVERY_ACKNOWLEDGED;
                // A deliverable receipt whose sender equals getUserJid() is consumed without touching
                // the store.
                if (event.isDeliverable()) {
                    String jid = getUserJid();
                    if (jid != null && jid.equals(from)) {
                        Logger2.debug2("XMPPChatMessageProcessor",
                                "Receipt should not be available for messages sent by me: " + event);
                        return true;
                    }
                }
                String id = dr.getId();
                // The receipt travels back to the original sender, so its "to" address, together
                // with the receipt's message ID, forms the sender key used at the ACK path.
                ChatMessage chatMessage = store.findByKeys(to, id);
                if (chatMessage != null) {
                    ChatMessage.State currentState = chatMessage.getState();
                    // state is always DELIVERY_ACKNOWLEDGED here, so the else-if below always
                    // holds. In effect, any state other than DELIVERY_ACKNOWLEDGED is replaced.
                    if (state == currentState) {
                        Logger2.debug2("XMPPChatMessageProcessor", "Message is already in " +
                                state + " state: " + event);
                    } else if (state == ChatMessage.State.DELIVERY_ACKNOWLEDGED
                            || currentState != ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
                        Logger2.debug2("XMPPChatMessageProcessor", "Changing state from " +
                                currentState + " to " + state + " for: " + event);
                        // The archive ID is filled from the receipt only when missing, and is
                        // never overwritten here.
                        if (chatMessage.getArchiveId() == null) {
                            ChatMessage historyMessage = toChatMessage(event);
                            String historyArchiveId = historyMessage.getArchiveId();
                            chatMessage.setArchiveId(historyArchiveId);
                        }
                        chatMessage.setState(state);
                        store.updateMessage(chatMessage);
                    }
                } else {
                    Logger2.debug2("XMPPChatMessageProcessor",
                            "Got an " + state + " state from history, but we don't have the message in the DB yet");
                    // If the message is not stored yet, the acknowledged state is parked by
                    // message ID, for handleMessage to apply when the message arrives.
                    if (state == ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
                        // A receipt without an ID throws out of accept instead of creating an
                        // unkeyed pending entry.
                        if (id == null) {
                            throw new IllegalArgumentException("May not be null for DELIVERED state");
                        }
                        // An existing pending entry for the same ID is reused with the new state,
                        // rather than a fresh one being built.
                        PendingMessageInfo pending = store.getPending(id);
                        if (pending == null) {
                            pending = new PendingMessageInfo();
                            pending.setMessageId(id);
                        }
                        pending.setState(state);
                        store.insertPending(pending);
                    }
                }
                // Receipts are consumed whether or not the store changed.
                return true;
            }
            // Other one-to-one message types return false.
            if (type.isOneOf(MessageType.FILE, MessageType.TEXT, MessageType.SMS_INVITATION)) {
                handleMessage(event);
                return true;
            }
        }
        return false;
    }

    private ChatMessage toChatMessage(final ChatMessageEvent event) {
        KeyblockManager keyblockManager = connectionHolder.getService(KeyblockManager.class);
        return MessageParser.toChatMessage((Message) event.stanza, keyblockManager);
    }

    private void handleMessage(final ChatMessageEvent event) {
        final ChatMessage chatMessage = toChatMessage(event);

        // Non-user chats are dropped with a warning, but accept still reports the event as
        // consumed.
        if (chatMessage.getChatType() != ChatMessage.ChatType.USER) {
            Logger2.warn("XMPPChatMessageProcessor", "Unexpected chat type " +
                chatMessage.getChatType() + " for " + event);
            return;
        }
        // Deliverable events whose archive ID is already stored are skipped, so a message is not
        // saved twice.
        if (event.isDeliverable() && store.findByRemoteId(chatMessage.getArchiveId()) != null) {
            Logger2.debug2("XMPPChatMessageProcessor",
                    "Ignoring already existing message from history: " + chatMessage.getArchiveId());
            return;
        }

        switch (event.messageType) {
            case FILE:
                // Non-deliverable files get a freshly generated ID each. With no break, FILE falls
                // through to the shared break below.
                if (!event.isDeliverable()) {
                    List<XFile> files = chatMessage.getFiles();
                    for (XFile file : files) {
                        file.setFileId(StringUtils.generateId());
                    }
                    chatMessage.setFiles(files);
                }
            case TEXT:
            case SMS_INVITATION:
                break;
            // accept only calls this for FILE, TEXT or SMS_INVITATION, so other types would mean a
            // caller outside accept.
            default:
                throw new IllegalStateException(event.toString());
        }

        ChatMessage.State state = null;
        // The chat-type test always holds here, because non-user chats returned earlier.
        if (event.isDeliverable() && chatMessage.getChatType() == ChatMessage.ChatType.USER) {
            PendingMessageInfo pending = store.getPending(chatMessage.getMessageId());
            // A pending entry with a null ID is left in the store, and the state is then derived
            // below.
            if (pending != null && pending.getId() != null) {
                state = pending.getState();
                store.deletePending(pending.getId());
            }
        }
        String myJid = requireUserJid();
        // With no pending state: a message to myJid is stored as DELIVERED, and a message from me
        // to someone else as SENT.
        if (state == null) {
            // If I'm the recipient, this message is already delivered
            state = myJid.equals(chatMessage.getTo()) ? ChatMessage.State.DELIVERED : ChatMessage.State.SENT;
        }
        chatMessage.setState(state);

        String chatName = chatMessage.getChatName(myJid);
        store.saveMessageTo(chatName, chatMessage);

        // Only non-deliverable messages are also passed to connectionHolder.saveMessage, in
        // addition to the store.
        if (!event.isDeliverable()) {
            connectionHolder.saveMessage(chatMessage);
        }

        // Don't acknowledge my own messages
        if (!myJid.equals(chatMessage.getFrom())) {
            // Every saved message from someone else is acknowledged, deliverable or not.
            MessageDeliveredAcknowledger messageDeliveredAcknowledger =
                    connectionHolder.getService(MessageDeliveredAcknowledger.class);

            messageDeliveredAcknowledger.acknowledge(chatMessage);
        }
    }
}
