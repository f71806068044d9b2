/*
 * Pairs a message id with its ChatMessage.State under a nullable id.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of PENDING_MESSAGE_INFO, as PendingMessageInfoEntityDao reads and writes it. */
public class PendingMessageInfoEntity {
    private Long id;
    private String messageId;
    /**
     * An enum reference that is null when unset; the class never checks it.
     */
    private ChatMessage.State state;

    /**
     * The only constructor; all three values are passed by position, and any of them may be null.
     */
    public PendingMessageInfoEntity(Long id, String messageId, ChatMessage.State state) {
        this.id = id;
        this.messageId = messageId;
        this.state = state;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public ChatMessage.State getState() { return state; }
    public void setState(ChatMessage.State state) { this.state = state; }
}
