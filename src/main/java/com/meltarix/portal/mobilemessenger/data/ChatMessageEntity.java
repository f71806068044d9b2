/*
 * Holds one chat message's stored values as a mutable bean: several timestamps, the sender and
 * text, state, type and failure enums from ChatMessage, archive, chat and message identifiers, ids
 * pointing at encrypted data, a MIME type and the attached file list. The long constructor fills
 * every field except files and chatType, which only their setters assign. The equals and hashCode
 * methods compare the same twenty fields null-safely, so the pair stays consistent. isEncrypted is
 * derived from encryptedDataId alone.
 */
package com.meltarix.portal.mobilemessenger.data;

import java.util.List;

public class ChatMessageEntity {

    private Long id;
    private Long time;
    private Long serverTime;
    private Long properTime;
    private String from;
    private String message;
    private ChatMessage.State state;
    private ChatMessage.Type type;
    private ChatMessage.FailureReason failureReason;
    private String archiveId;
    private Long chatId;
    private String messageId;
    /**
     * A non-null value here is the only thing that makes isEncrypted return true.
     */
    private Long encryptedDataId;
    private ChatMessage.FileMediaType fileMediaType;
    private Long fileMediaTypeEncryptedDataId;
    /**
     * Primitive, so it reads false until set; it takes no part in equals or hashCode.
     */
    private boolean isDeleted;
    /**
     * Like isDeleted, this field is ignored by equals, hashCode and toString.
     */
    private String realEmotionElementId;
    private Long encryptedRealEmotionDataId;
    private String mimeType;
    private Long mimeTypeEncryptedDataId;
    /**
     * Never assigned by the long constructor, so it stays null until setFiles is called.
     */
    private List<XFileEntity> files;
    /**
     * Also left null by the long constructor; only setChatType assigns it.
     */
    private ChatMessage.ChatType chatType;

    /**
     * Leaves every reference field null and isDeleted false, so callers must fill the entity
     * through setters before relying on any value.
     */
    public ChatMessageEntity() {
    }

    /**
     * Arguments are stored in the order given with no checks, so nulls pass straight through;
     * files and chatType are not parameters and remain null.
     */
    public ChatMessageEntity(final Long id, final Long time, final Long serverTime, final Long properTime, final String from, final String message,
                             final ChatMessage.State state, final ChatMessage.Type type, final ChatMessage.FailureReason failureReason,
                             final String archiveId, final Long chatId, final String messageId,
                             final Long encryptedDataId, final ChatMessage.FileMediaType fileMediaType,
                             final Long fileMediaTypeEncryptedDataId, final boolean isDeleted, final String realEmotionElementId,
                             final Long encryptedRealEmotionDataId, final String mimeType, final Long mimeTypeEncryptedDataId) {
        this.id = id;
        this.time = time;
        this.serverTime = serverTime;
        this.properTime = properTime;
        this.from = from;
        this.message = message;
        this.state = state;
        this.type = type;
        this.failureReason = failureReason;
        this.archiveId = archiveId;
        this.chatId = chatId;
        this.messageId = messageId;
        this.encryptedDataId = encryptedDataId;
        this.fileMediaType = fileMediaType;
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
        this.isDeleted = isDeleted;
        this.realEmotionElementId = realEmotionElementId;
        this.encryptedRealEmotionDataId = encryptedRealEmotionDataId;
        this.mimeType = mimeType;
        this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public void setServerTime(final Long serverTime) {
        this.serverTime = serverTime;
    }

    public void setTime(final Long time) {
        this.time = time;
    }

    public Long getTime() {
        return time;
    }

    public Long getProperTime() {
        return properTime;
    }

    public void setProperTime(final Long properTime) {
        this.properTime = properTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public ChatMessage.State getState() {
        return state;
    }

    public void setState(final ChatMessage.State state) {
        this.state = state;
    }

    public ChatMessage.Type getType() {
        return type;
    }

    public void setType(final ChatMessage.Type type) {
        this.type = type;
    }

    public ChatMessage.FailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(final ChatMessage.FailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(final String archiveId) {
        this.archiveId = archiveId;
    }

    public Long getChatId() {
        return chatId;
    }

    public void setChatId(final Long chatId) {
        this.chatId = chatId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public Long getEncryptedDataId() {
        return encryptedDataId;
    }

    public void setEncryptedDataId(final Long encryptedDataId) {
        this.encryptedDataId = encryptedDataId;
    }

    /**
     * Use getFiles instead
     */
    @Deprecated
    public ChatMessage.FileMediaType getFileMediaType() {
        return fileMediaType;
    }

    public void setFileMediaType(final ChatMessage.FileMediaType fileMediaType) {
        this.fileMediaType = fileMediaType;
    }

    public Long getFileMediaTypeEncryptedDataId() {
        return fileMediaTypeEncryptedDataId;
    }

    public void setFileMediaTypeEncryptedDataId(final Long fileMediaTypeEncryptedDataId) {
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
    }

    /**
     * Named getIsDeleted rather than isDeleted, so anything that looks the property up by accessor
     * name must use this form.
     */
    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getRealEmotionElementId() {
        return this.realEmotionElementId;
    }

    public void setRealEmotionElementId(final String realEmotionElementId) {
        this.realEmotionElementId = realEmotionElementId;
    }

    public Long getEncryptedRealEmotionDataId() {
        return this.encryptedRealEmotionDataId;
    }

    public void setEncryptedRealEmotionDataId(final Long encryptedRealEmotionDataId) {
        this.encryptedRealEmotionDataId = encryptedRealEmotionDataId;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public Long getMimeTypeEncryptedDataId() {
        return this.mimeTypeEncryptedDataId;
    }

    public void setMimeTypeEncryptedDataId(final Long mimeTypeEncryptedDataId) {
        this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list also show up in
     * this entity and in its equals and hashCode results.
     */
    public void setFiles(final List<XFileEntity> files) {
        this.files = files;
    }

    /**
     * This method is just helping an ORM mapping.
     *
     * @return the files attached to this message.
     */
    @Deprecated
    public List<XFileEntity> getFiles() {
        // Returns the stored reference, which may be null if setFiles was never called.
        return files;
    }

    public ChatMessage.ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatMessage.ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * Only encryptedDataId is checked; a message with just encryptedRealEmotionDataId,
     * mimeTypeEncryptedDataId or fileMediaTypeEncryptedDataId set still reports false.
     */
    public boolean isEncrypted() {
        return this.encryptedDataId != null;
    }

    @Override
    public boolean equals(final Object other) {
        // Same instance short-circuits all field checks.
        if (this == other) {
            return true;
        }

        // getClass rather than instanceof means an instance of a subclass never equals a plain
        // ChatMessageEntity, even with identical fields.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final ChatMessageEntity otherChatMessageEntity = (ChatMessageEntity) other;

        // Each check follows the same null-safe pattern: two nulls match, one null and one value
        // differ, two values compare with equals; for example id 7 against id 7 passes, while 7
        // against null returns false.
        if (id != null ? !id.equals(otherChatMessageEntity.id) : otherChatMessageEntity.id != null) {
            return false;
        }
        if (messageId != null ? !messageId.equals(otherChatMessageEntity.messageId) : otherChatMessageEntity.messageId
                != null) {
            return false;
        }
        if (archiveId != null ? !archiveId.equals(otherChatMessageEntity.archiveId) : otherChatMessageEntity.archiveId
                != null) {
            return false;
        }

        if (this.encryptedDataId != null ? !this.encryptedDataId.equals(otherChatMessageEntity.encryptedDataId) : otherChatMessageEntity.encryptedDataId != null) {
            return false;
        }

        if (this.encryptedRealEmotionDataId != null ? !this.encryptedRealEmotionDataId.equals(otherChatMessageEntity
                .encryptedRealEmotionDataId) : otherChatMessageEntity.encryptedRealEmotionDataId != null) {
            return false;
        }
        if (chatId != null ? !chatId.equals(otherChatMessageEntity.chatId) : otherChatMessageEntity.chatId != null) {
            return false;
        }
        if (from != null ? !from.equals(otherChatMessageEntity.from) : otherChatMessageEntity.from != null) {
            return false;
        }
        if (time != null ? !time.equals(otherChatMessageEntity.time) : otherChatMessageEntity.time != null) {
            return false;
        }
        if (serverTime != null ? !serverTime.equals(otherChatMessageEntity.serverTime) : otherChatMessageEntity
                .serverTime != null) {
            return false;
        }
        if (properTime != null ? !properTime.equals(otherChatMessageEntity.properTime) : otherChatMessageEntity
                .properTime != null) {
            return false;
        }
        if (message != null ? !message.equals(otherChatMessageEntity.message) : otherChatMessageEntity.message
                != null) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough and also treats two
        // null enums as equal.
        if (state != otherChatMessageEntity.state) {
            return false;
        }
        if (type != otherChatMessageEntity.type) {
            return false;
        }
        if (failureReason != otherChatMessageEntity.failureReason) {
            return false;
        }
        if (mimeType != null ? !mimeType.equals(otherChatMessageEntity.mimeType) : otherChatMessageEntity.mimeType
                != null) {
            return false;
        }
        if (mimeTypeEncryptedDataId != null ? !mimeTypeEncryptedDataId.equals(otherChatMessageEntity
                .mimeTypeEncryptedDataId) : otherChatMessageEntity.mimeTypeEncryptedDataId != null) {
            return false;
        }

        if (fileMediaType != otherChatMessageEntity.fileMediaType) {
            return false;
        }

        if (fileMediaTypeEncryptedDataId != null ?
                !fileMediaTypeEncryptedDataId.equals(otherChatMessageEntity.fileMediaTypeEncryptedDataId)
                : otherChatMessageEntity.fileMediaTypeEncryptedDataId != null) {
            return false;
        }

        // List equality compares element by element in order, so the same files in a different
        // order make the entities unequal.
        if (files != null ? !files.equals(otherChatMessageEntity.files) : otherChatMessageEntity.files != null) {
            return false;
        }

        if (chatType != otherChatMessageEntity.chatType) {
            return false;
        }

        // Reached only when all twenty compared fields match; isDeleted and realEmotionElementId
        // may still differ between two equal entities.
        return true;

    }

    @Override
    public int hashCode() {
        int result;
        // A null field contributes 0, so an entity with every hashed field null hashes to 0.
        result = (id != null ? id.hashCode() : 0);
        // Each step multiplies the running value by 31 before adding the next field, with int
        // overflow wrapping silently; the last field is not multiplied, so an entity whose only
        // non-null field is mimeTypeEncryptedDataId 5 hashes to 5.
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (serverTime != null ? serverTime.hashCode() : 0);
        result = 31 * result + (properTime != null ? properTime.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (failureReason != null ? failureReason.hashCode() : 0);
        result = 31 * result + (archiveId != null ? archiveId.hashCode() : 0);
        result = 31 * result + (chatId != null ? chatId.hashCode() : 0);
        result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
        result = 31 * result + (encryptedDataId != null ? encryptedDataId.hashCode() : 0);
        result = 31 * result + (encryptedRealEmotionDataId != null ? encryptedRealEmotionDataId.hashCode() : 0);
        result = 31 * result + (fileMediaType != null ? fileMediaType.hashCode() : 0);
        result = 31 * result + (fileMediaTypeEncryptedDataId != null ? fileMediaTypeEncryptedDataId.hashCode() : 0);
        result = 31 * result + (files != null ? files.hashCode() : 0);
        result = 31 * result + (chatType != null ? chatType.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (mimeTypeEncryptedDataId != null ? mimeTypeEncryptedDataId.hashCode() : 0);

        // Uses exactly the fields equals compares, so equal entities always produce equal hash
        // codes.
        return result;
    }

    @Override
    public String toString() {
        // properTime, failureReason, fileMediaType, fileMediaTypeEncryptedDataId and
        // realEmotionElementId are left out of this text; null fields print as null, and files
        // prints via the list's own toString.
        return "ChatMessageEntity{" +
                "id=" + id +
                ", time=" + time +
                ", serverTime=" + serverTime +
                ", from='" + from + '\'' +
                ", message='" + message + '\'' +
                ", state=" + state +
                ", type=" + type +
                ", archiveId='" + archiveId + '\'' +
                ", chatId=" + chatId +
                ", messageId='" + messageId + '\'' +
                ", encryptedDataId=" + encryptedDataId +
                ", encryptedRealEmotionDataId=" + encryptedRealEmotionDataId +
                ", files=" + files +
                ", chatType=" + chatType +
                ", isDeleted='" + isDeleted + '\'' +
                ", mime-type='" + mimeType + '\'' +
                ", mime-type-encryptedDataId='" + mimeTypeEncryptedDataId + '\'' +
                '}';
    }
}
