/*
 * Holds, under a nullable id, the byte arrays for my public key id and a peer's public key id,
 * plus separate send and receive keys and separate send and receive macs.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of KEYBLOCK_KEY, as KeyblockKeyEntityDao reads and writes it. */
public class KeyblockKeyEntity {
    private Long id;
    private byte[] myPublicKeyId;
    private byte[] peerPublicKeyId;
    /**
     * Send and receive values are separate fields, so setting one direction leaves the other
     * untouched; the arrays are held by reference, not copied.
     */
    private byte[] keySend;
    private byte[] keyReceive;
    private byte[] macSend;
    private byte[] macReceive;

    /**
     * All six arrays are passed in field order and share the type byte[], so any two swapped
     * arguments still compile.
     */
    public KeyblockKeyEntity(Long id, byte[] myPublicKeyId, byte[] peerPublicKeyId, byte[] keySend, byte[] keyReceive, byte[] macSend, byte[] macReceive) {
        this.id = id;
        this.myPublicKeyId = myPublicKeyId;
        this.peerPublicKeyId = peerPublicKeyId;
        this.keySend = keySend;
        this.keyReceive = keyReceive;
        this.macSend = macSend;
        this.macReceive = macReceive;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public byte[] getMyPublicKeyId() { return myPublicKeyId; }
    public void setMyPublicKeyId(byte[] myPublicKeyId) { this.myPublicKeyId = myPublicKeyId; }
    public byte[] getPeerPublicKeyId() { return peerPublicKeyId; }
    public void setPeerPublicKeyId(byte[] peerPublicKeyId) { this.peerPublicKeyId = peerPublicKeyId; }
    public byte[] getKeySend() { return keySend; }
    public void setKeySend(byte[] keySend) { this.keySend = keySend; }
    public byte[] getKeyReceive() { return keyReceive; }
    public void setKeyReceive(byte[] keyReceive) { this.keyReceive = keyReceive; }
    public byte[] getMacSend() { return macSend; }
    public void setMacSend(byte[] macSend) { this.macSend = macSend; }
    public byte[] getMacReceive() { return macReceive; }
    public void setMacReceive(byte[] macReceive) { this.macReceive = macReceive; }
}
