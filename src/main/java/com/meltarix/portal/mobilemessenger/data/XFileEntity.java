/*
 * Holds what is known about one file linked to a message: the local file and an encrypted upload
 * copy with its iv and mac, encrypted and decrypted sizes, file, reference and store ids, a type
 * and a mime type each paired with an encryptedDataId, a chunk size and a count of uploaded
 * chunks, the keyblock id bytes and a stored date. It is a plain container. A value such as
 * uploadedChunks changes only when a caller uses its setter.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of FILES, as XFileEntityDao reads and writes it. */
public class XFileEntity {
    private Long id;
    /**
     * Primitive long, so every file carries a message id, 0 if set to 0; the file's own row id is
     * the nullable Long above.
     */
    private long messageId;
    private String fileId;
    private String uploadUrl;
    private String localFile;
    /**
     * Kept as a separate string from localFile; the iv and mac arrays beside it are stored by
     * reference and not copied.
     */
    private String encryptedUploadFile;
    private byte[] encryptedUploadFileIv;
    private byte[] encryptedUploadFileMac;
    /**
     * Two independent nullable sizes; nothing here derives one from the other or from chunkSize.
     */
    private Long totalSizeEncrypted;
    private Long totalSizeDecrypted;
    private String referenceId;
    private String storeId;
    /**
     * Held as the enum itself; typeEncryptedDataId beside it is a separate nullable Long, and the
     * class does not keep the two in step.
     */
    private XFile.FileType type;
    private Long typeEncryptedDataId;
    /**
     * chunkSize and uploadedChunks are separate nullable values; the class never computes an
     * uploaded byte count from them, and unboxing either one while null throws
     * NullPointerException.
     */
    private Long chunkSize;
    private Integer uploadedChunks;
    /**
     * Same byte[] type as keyblockId in KeyblockEntity and EncryptedDataEntity, and held by
     * reference here too.
     */
    private byte[] keyblockId;
    private Long dateStored;
    /**
     * mimeType is a plain string with a separate nullable mimeTypeEncryptedDataId, following the
     * same pattern as type and typeEncryptedDataId.
     */
    private String mimeType;
    private Long mimeTypeEncryptedDataId;

    /**
     * Twenty positional arguments in field order; many neighbours share a type (String, Long or
     * byte[]), so a swapped pair compiles, and messageId is the only primitive, so a null Long
     * passed for it fails during unboxing.
     */
    public XFileEntity(Long id, long messageId, String fileId, String uploadUrl, String localFile, String encryptedUploadFile, byte[] encryptedUploadFileIv, byte[] encryptedUploadFileMac, Long totalSizeEncrypted, Long totalSizeDecrypted, String referenceId, String storeId, XFile.FileType type, Long typeEncryptedDataId, Long chunkSize, Integer uploadedChunks, byte[] keyblockId, Long dateStored, String mimeType, Long mimeTypeEncryptedDataId) {
        this.id = id;
        this.messageId = messageId;
        this.fileId = fileId;
        this.uploadUrl = uploadUrl;
        this.localFile = localFile;
        this.encryptedUploadFile = encryptedUploadFile;
        this.encryptedUploadFileIv = encryptedUploadFileIv;
        this.encryptedUploadFileMac = encryptedUploadFileMac;
        this.totalSizeEncrypted = totalSizeEncrypted;
        this.totalSizeDecrypted = totalSizeDecrypted;
        this.referenceId = referenceId;
        this.storeId = storeId;
        this.type = type;
        this.typeEncryptedDataId = typeEncryptedDataId;
        this.chunkSize = chunkSize;
        this.uploadedChunks = uploadedChunks;
        this.keyblockId = keyblockId;
        this.dateStored = dateStored;
        this.mimeType = mimeType;
        this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getMessageId() { return messageId; }
    public void setMessageId(long messageId) { this.messageId = messageId; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getUploadUrl() { return uploadUrl; }
    public void setUploadUrl(String uploadUrl) { this.uploadUrl = uploadUrl; }
    public String getLocalFile() { return localFile; }
    public void setLocalFile(String localFile) { this.localFile = localFile; }
    public String getEncryptedUploadFile() { return encryptedUploadFile; }
    public void setEncryptedUploadFile(String encryptedUploadFile) { this.encryptedUploadFile = encryptedUploadFile; }
    public byte[] getEncryptedUploadFileIv() { return encryptedUploadFileIv; }
    public void setEncryptedUploadFileIv(byte[] encryptedUploadFileIv) { this.encryptedUploadFileIv = encryptedUploadFileIv; }
    public byte[] getEncryptedUploadFileMac() { return encryptedUploadFileMac; }
    public void setEncryptedUploadFileMac(byte[] encryptedUploadFileMac) { this.encryptedUploadFileMac = encryptedUploadFileMac; }
    public Long getTotalSizeEncrypted() { return totalSizeEncrypted; }
    public void setTotalSizeEncrypted(Long totalSizeEncrypted) { this.totalSizeEncrypted = totalSizeEncrypted; }
    public Long getTotalSizeDecrypted() { return totalSizeDecrypted; }
    public void setTotalSizeDecrypted(Long totalSizeDecrypted) { this.totalSizeDecrypted = totalSizeDecrypted; }
    public String getReferenceId() { return referenceId; }
    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }
    public String getStoreId() { return storeId; }
    public void setStoreId(String storeId) { this.storeId = storeId; }
    public XFile.FileType getType() { return type; }
    public void setType(XFile.FileType type) { this.type = type; }
    public Long getTypeEncryptedDataId() { return typeEncryptedDataId; }
    public void setTypeEncryptedDataId(Long typeEncryptedDataId) { this.typeEncryptedDataId = typeEncryptedDataId; }
    public Long getChunkSize() { return chunkSize; }
    public void setChunkSize(Long chunkSize) { this.chunkSize = chunkSize; }
    public Integer getUploadedChunks() { return uploadedChunks; }
    public void setUploadedChunks(Integer uploadedChunks) { this.uploadedChunks = uploadedChunks; }
    public byte[] getKeyblockId() { return keyblockId; }
    public void setKeyblockId(byte[] keyblockId) { this.keyblockId = keyblockId; }
    public Long getDateStored() { return dateStored; }
    public void setDateStored(Long dateStored) { this.dateStored = dateStored; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public Long getMimeTypeEncryptedDataId() { return mimeTypeEncryptedDataId; }
    public void setMimeTypeEncryptedDataId(Long mimeTypeEncryptedDataId) { this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId; }
}
