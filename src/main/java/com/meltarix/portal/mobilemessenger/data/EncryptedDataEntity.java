/*
 * Holds one encrypted record: a nullable id plus four byte arrays for a keyblock id, the
 * ciphertext, its iv and its mac. All five values are set through the one constructor and can be
 * replaced through setters.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of ENCRYPTED_DATA, as EncryptedDataEntityDao reads and writes it. */
public class EncryptedDataEntity {
    private Long id;
    /**
     * Arrays are stored and returned by reference, not copied, so writing into a returned array
     * changes this object.
     */
    private byte[] keyblockId;
    private byte[] ciphertext;
    private byte[] iv;
    private byte[] mac;

    public EncryptedDataEntity(Long id, byte[] keyblockId, byte[] ciphertext, byte[] iv, byte[] mac) {
        this.id = id;
        this.keyblockId = keyblockId;
        this.ciphertext = ciphertext;
        this.iv = iv;
        this.mac = mac;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public byte[] getKeyblockId() { return keyblockId; }
    public void setKeyblockId(byte[] keyblockId) { this.keyblockId = keyblockId; }
    public byte[] getCiphertext() { return ciphertext; }
    public void setCiphertext(byte[] ciphertext) { this.ciphertext = ciphertext; }
    public byte[] getIv() { return iv; }
    public void setIv(byte[] iv) { this.iv = iv; }
    public byte[] getMac() { return mac; }
    public void setMac(byte[] mac) { this.mac = mac; }
}
