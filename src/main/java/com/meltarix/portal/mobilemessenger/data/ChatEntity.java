/*
 * Mutable holder for one chat's values: a title, image, name and type, two sync positions each
 * made of a time and an archive id, a participant count, a keyblock reference, a dirty flag, mute
 * and deletion state and two message timestamps. A caller either builds it empty and fills it
 * through the setters, or passes every value at once to the full constructor. The object checks
 * nothing and has no logic beyond storing fields and returning them.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of CHATS, as ChatEntityDao reads and writes it. */
public class ChatEntity {
    /**
     * Long rather than long, so the key can be absent; on an object built with the no-arg
     * constructor it stays null until setId is called.
     */
    private Long id;
    private String title;
    private String image;
    private String name;
    private String type;
    /**
     * The oldest and newest sync positions each come as a pair of a nullable time and an archive
     * id; nothing here keeps a pair consistent, so setting one half leaves the other as it was.
     */
    private Long syncOldestTime;
    private String syncOldestArchiveId;
    private Long syncNewestTime;
    private String syncNewestArchiveId;
    /**
     * Primitive, so it reads false until set; unlike the Long sync fields it cannot express an
     * unset state.
     */
    private boolean syncOldestComplete;
    private int numOfParticipants;
    private Long currentKeyblockId;
    /**
     * Boxed Boolean with three states: true, false and null; a caller that unboxes getDirty()
     * directly throws NullPointerException when it is null.
     */
    private Boolean dirty;
    private Long lastSeenMessageTimestamp;
    /**
     * Primitive long, 0 when never set, whereas lastSeenMessageTimestamp above is a nullable Long.
     */
    private long muteUntilTime;
    private boolean isDeleted;
    private long lastMessageTimestamp;

    /**
     * Leaves every reference field null and every primitive at 0 or false.
     */
    public ChatEntity() {
    }

    /**
     * Arguments are positional in field order; syncOldestTime, syncNewestTime, currentKeyblockId
     * and lastSeenMessageTimestamp are all Long, so two swapped arguments still compile.
     */
    public ChatEntity(Long id, String title, String image, String name, String type, Long syncOldestTime, String syncOldestArchiveId, Long syncNewestTime, String syncNewestArchiveId, boolean syncOldestComplete, int numOfParticipants, Long currentKeyblockId, Boolean dirty, Long lastSeenMessageTimestamp, long muteUntilTime, boolean isDeleted, long lastMessageTimestamp) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.name = name;
        this.type = type;
        this.syncOldestTime = syncOldestTime;
        this.syncOldestArchiveId = syncOldestArchiveId;
        this.syncNewestTime = syncNewestTime;
        this.syncNewestArchiveId = syncNewestArchiveId;
        this.syncOldestComplete = syncOldestComplete;
        this.numOfParticipants = numOfParticipants;
        this.currentKeyblockId = currentKeyblockId;
        this.dirty = dirty;
        this.lastSeenMessageTimestamp = lastSeenMessageTimestamp;
        this.muteUntilTime = muteUntilTime;
        this.isDeleted = isDeleted;
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getSyncOldestTime() { return syncOldestTime; }
    public void setSyncOldestTime(Long syncOldestTime) { this.syncOldestTime = syncOldestTime; }
    public String getSyncOldestArchiveId() { return syncOldestArchiveId; }
    public void setSyncOldestArchiveId(String syncOldestArchiveId) { this.syncOldestArchiveId = syncOldestArchiveId; }
    public Long getSyncNewestTime() { return syncNewestTime; }
    public void setSyncNewestTime(Long syncNewestTime) { this.syncNewestTime = syncNewestTime; }
    public String getSyncNewestArchiveId() { return syncNewestArchiveId; }
    public void setSyncNewestArchiveId(String syncNewestArchiveId) { this.syncNewestArchiveId = syncNewestArchiveId; }
    public boolean getSyncOldestComplete() { return syncOldestComplete; }
    public void setSyncOldestComplete(boolean syncOldestComplete) { this.syncOldestComplete = syncOldestComplete; }
    public int getNumOfParticipants() { return numOfParticipants; }
    public void setNumOfParticipants(int numOfParticipants) { this.numOfParticipants = numOfParticipants; }
    public Long getCurrentKeyblockId() { return currentKeyblockId; }
    public void setCurrentKeyblockId(Long currentKeyblockId) { this.currentKeyblockId = currentKeyblockId; }
    /**
     * Returns the boxed value as stored, so the result may be null.
     */
    public Boolean getDirty() { return dirty; }
    public void setDirty(Boolean dirty) { this.dirty = dirty; }
    public Long getLastSeenMessageTimestamp() { return lastSeenMessageTimestamp; }
    public void setLastSeenMessageTimestamp(Long lastSeenMessageTimestamp) { this.lastSeenMessageTimestamp = lastSeenMessageTimestamp; }
    public long getMuteUntilTime() { return muteUntilTime; }
    public void setMuteUntilTime(long muteUntilTime) { this.muteUntilTime = muteUntilTime; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public long getLastMessageTimestamp() { return lastMessageTimestamp; }
    public void setLastMessageTimestamp(long lastMessageTimestamp) { this.lastMessageTimestamp = lastMessageTimestamp; }
}
