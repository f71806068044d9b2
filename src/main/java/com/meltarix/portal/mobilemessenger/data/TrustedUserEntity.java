/*
 * Links a jid to one trusted key id, held as bytes, under a nullable row id.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of TRUSTED_USER, as TrustedUserEntityDao reads and writes it. */
public class TrustedUserEntity {
    private Long id;
    private String jid;
    /**
     * The array is stored and returned by reference, so a caller that changes it changes this
     * object.
     */
    private byte[] trustedKeyId;

    public TrustedUserEntity(Long id, String jid, byte[] trustedKeyId) {
        this.id = id;
        this.jid = jid;
        this.trustedKeyId = trustedKeyId;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public byte[] getTrustedKeyId() { return trustedKeyId; }
    public void setTrustedKeyId(byte[] trustedKeyId) { this.trustedKeyId = trustedKeyId; }
}
