/*
 * Records one history sync run: a sync number, the last archive id reached, client and server
 * timestamps, a duration and a count of messages stored. The only constructor takes all seven
 * values, and each can later be changed through its setter.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of HISTORY_LOG_ENTRY, as HistoryLogEntryEntityDao reads and writes it. */
public class HistoryLogEntryEntity {
    private Long id;
    private long syncNumber;
    private String lastArchiveId;
    private long clientTimestamp;
    /**
     * The one nullable timestamp; clientTimestamp is primitive, so it always holds a number.
     */
    private Long serverTimestamp;
    private long duration;
    private long messagesStored;

    /**
     * Every value except id, lastArchiveId and serverTimestamp is primitive, so passing a null
     * Long for one of them throws NullPointerException during unboxing at the call.
     */
    public HistoryLogEntryEntity(Long id, long syncNumber, String lastArchiveId, long clientTimestamp, Long serverTimestamp, long duration, long messagesStored) {
        this.id = id;
        this.syncNumber = syncNumber;
        this.lastArchiveId = lastArchiveId;
        this.clientTimestamp = clientTimestamp;
        this.serverTimestamp = serverTimestamp;
        this.duration = duration;
        this.messagesStored = messagesStored;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getSyncNumber() { return syncNumber; }
    public void setSyncNumber(long syncNumber) { this.syncNumber = syncNumber; }
    public String getLastArchiveId() { return lastArchiveId; }
    public void setLastArchiveId(String lastArchiveId) { this.lastArchiveId = lastArchiveId; }
    public long getClientTimestamp() { return clientTimestamp; }
    public void setClientTimestamp(long clientTimestamp) { this.clientTimestamp = clientTimestamp; }
    public Long getServerTimestamp() { return serverTimestamp; }
    public void setServerTimestamp(Long serverTimestamp) { this.serverTimestamp = serverTimestamp; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getMessagesStored() { return messagesStored; }
    public void setMessagesStored(long messagesStored) { this.messagesStored = messagesStored; }
}
