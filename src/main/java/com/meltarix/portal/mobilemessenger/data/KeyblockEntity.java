/*
 * Holds one keyblock: its id bytes, the two public key ids it links, the peer's jid, key and mac
 * bytes, a usage count, two send flags, a creation time, an encryptedDataId and three values
 * describing its receivers. It is a plain container. Fields are set through the full constructor
 * or the setters and read back unchanged, with no validation.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of KEYBLOCK, as KeyblockEntityDao reads and writes it. */
public class KeyblockEntity {
    /**
     * Row key, separate from the keyblockId bytes below; nullable.
     */
    private Long id;
    /**
     * Every byte array here, key and mac included, is kept by reference: the constructor and
     * setters store the caller's array and the getters return it, so a later write to that array
     * by anyone shows through.
     */
    private byte[] keyblockId;
    private byte[] myPublicKeyId;
    private byte[] peerPublicKeyId;
    private String peerJid;
    private byte[] key;
    private byte[] mac;
    /**
     * Nullable Integer, so unboxing getUsageCount() while it is null throws NullPointerException;
     * an increment needs a null check first.
     */
    private Integer usageCount;
    /**
     * sentToPeer is a nullable Boolean while sentByMe is a primitive boolean, so only the first
     * can be left unset.
     */
    private Boolean sentToPeer;
    private boolean sentByMe;
    private Long createdTimestamp;
    private Long encryptedDataId;
    /**
     * receiversHash, receiverCount and receiverPublicKeyIdsHash are independent nullable fields;
     * nothing here recomputes them or checks them against each other.
     */
    private Long receiversHash;
    private Integer receiverCount;
    private Long receiverPublicKeyIdsHash;

    /**
     * Fifteen positional arguments in field order; sentByMe is the only primitive, so a null
     * Boolean passed for it fails when unboxed.
     */
    public KeyblockEntity(Long id, byte[] keyblockId, byte[] myPublicKeyId, byte[] peerPublicKeyId, String peerJid, byte[] key, byte[] mac, Integer usageCount, Boolean sentToPeer, boolean sentByMe, Long createdTimestamp, Long encryptedDataId, Long receiversHash, Integer receiverCount, Long receiverPublicKeyIdsHash) {
        this.id = id;
        this.keyblockId = keyblockId;
        this.myPublicKeyId = myPublicKeyId;
        this.peerPublicKeyId = peerPublicKeyId;
        this.peerJid = peerJid;
        this.key = key;
        this.mac = mac;
        this.usageCount = usageCount;
        this.sentToPeer = sentToPeer;
        this.sentByMe = sentByMe;
        this.createdTimestamp = createdTimestamp;
        this.encryptedDataId = encryptedDataId;
        this.receiversHash = receiversHash;
        this.receiverCount = receiverCount;
        this.receiverPublicKeyIdsHash = receiverPublicKeyIdsHash;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public byte[] getKeyblockId() { return keyblockId; }
    public void setKeyblockId(byte[] keyblockId) { this.keyblockId = keyblockId; }
    public byte[] getMyPublicKeyId() { return myPublicKeyId; }
    public void setMyPublicKeyId(byte[] myPublicKeyId) { this.myPublicKeyId = myPublicKeyId; }
    public byte[] getPeerPublicKeyId() { return peerPublicKeyId; }
    public void setPeerPublicKeyId(byte[] peerPublicKeyId) { this.peerPublicKeyId = peerPublicKeyId; }
    public String getPeerJid() { return peerJid; }
    public void setPeerJid(String peerJid) { this.peerJid = peerJid; }
    public byte[] getKey() { return key; }
    public void setKey(byte[] key) { this.key = key; }
    public byte[] getMac() { return mac; }
    public void setMac(byte[] mac) { this.mac = mac; }
    public Integer getUsageCount() { return usageCount; }
    public void setUsageCount(Integer usageCount) { this.usageCount = usageCount; }
    public Boolean getSentToPeer() { return sentToPeer; }
    public void setSentToPeer(Boolean sentToPeer) { this.sentToPeer = sentToPeer; }
    public boolean getSentByMe() { return sentByMe; }
    public void setSentByMe(boolean sentByMe) { this.sentByMe = sentByMe; }
    public Long getCreatedTimestamp() { return createdTimestamp; }
    public void setCreatedTimestamp(Long createdTimestamp) { this.createdTimestamp = createdTimestamp; }
    public Long getEncryptedDataId() { return encryptedDataId; }
    public void setEncryptedDataId(Long encryptedDataId) { this.encryptedDataId = encryptedDataId; }
    public Long getReceiversHash() { return receiversHash; }
    public void setReceiversHash(Long receiversHash) { this.receiversHash = receiversHash; }
    public Integer getReceiverCount() { return receiverCount; }
    public void setReceiverCount(Integer receiverCount) { this.receiverCount = receiverCount; }
    public Long getReceiverPublicKeyIdsHash() { return receiverPublicKeyIdsHash; }
    public void setReceiverPublicKeyIdsHash(Long receiverPublicKeyIdsHash) { this.receiverPublicKeyIdsHash = receiverPublicKeyIdsHash; }
}
