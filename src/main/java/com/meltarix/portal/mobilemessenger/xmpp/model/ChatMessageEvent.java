/*
 * Wraps a received stanza with its id, MessageType, group flag and an integer delivery state that
 * filters such as TypingNotifier inspect.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public final class ChatMessageEvent {
    /**
     * Integer codes 1 to 3 for the delivery field.
     */
    public static final class Delivery {
		public static final int SENT = 1;
		public static final int RECEIVED = 2;
		public static final int READ = 3;

        protected Delivery() { }
    }

    private final String messageId;
    public final Object stanza;
    public final MessageType messageType;
    public final boolean group;
    private final int delivery;

    public ChatMessageEvent(Object stanza, String id, MessageType type, boolean group, int delivery) {
        this.stanza = stanza;
        this.messageId = id;
        this.messageType = type;
        this.group = group;
        this.delivery = delivery;
    }

    /**
     * Only READ (3) makes this false; SENT, RECEIVED and any other int count as deliverable.
     */
    public boolean isDeliverable() {
        return delivery != ChatMessageEvent.Delivery.READ;
    }

    @Override
    public String toString() {
        // The leading "" keeps this valid string concatenation even when messageType is null. For
        // example, a TEXT group message with id a1 prints "TEXT group  message (ID: a1)", with two
        // spaces.
        return "" + messageType
                + (group ? " group " : "")
                + " message (ID: " + messageId + ")";
    }
}
