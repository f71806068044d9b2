/*
 * Keeps one draft text for a chat, keyed by chatId, and has a no-arg constructor so it can be
 * filled through setters.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of MESSAGE_DRAFT, as MessageDraftEntityDao reads and writes it. */
public class MessageDraftEntity {
    private Long id;
    /**
     * Primitive long, so a draft built with the no-arg constructor points at chat 0 until
     * setChatId is called.
     */
    private long chatId;
    private String text;

    public MessageDraftEntity() {
    }

    public MessageDraftEntity(Long id, long chatId, String text) {
        this.id = id;
        this.chatId = chatId;
        this.text = text;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getChatId() { return chatId; }
    public void setChatId(long chatId) { this.chatId = chatId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
