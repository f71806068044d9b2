/*
 * Holds one public key for a jid: its id bytes, its key bytes, a numeric publicKeyHash and a
 * nullable lastCheckedIsCurrent value.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of PUBLIC_KEY, as PublicKeyEntityDao reads and writes it. */
public class PublicKeyEntity {
    private Long id;
    /**
     * Both byte arrays are stored and returned by reference, without copying.
     */
    private byte[] publicKeyId;
    private byte[] publicKey;
    /**
     * Kept exactly as given; nothing here computes it from publicKey, so the two agree only if
     * callers keep them in step.
     */
    private long publicKeyHash;
    private String jid;
    /**
     * Nullable Long, unlike publicKeyHash, so it can be left unset.
     */
    private Long lastCheckedIsCurrent;

    public PublicKeyEntity(Long id, byte[] publicKeyId, byte[] publicKey, long publicKeyHash, String jid, Long lastCheckedIsCurrent) {
        this.id = id;
        this.publicKeyId = publicKeyId;
        this.publicKey = publicKey;
        this.publicKeyHash = publicKeyHash;
        this.jid = jid;
        this.lastCheckedIsCurrent = lastCheckedIsCurrent;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public byte[] getPublicKeyId() { return publicKeyId; }
    public void setPublicKeyId(byte[] publicKeyId) { this.publicKeyId = publicKeyId; }
    public byte[] getPublicKey() { return publicKey; }
    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }
    public long getPublicKeyHash() { return publicKeyHash; }
    public void setPublicKeyHash(long publicKeyHash) { this.publicKeyHash = publicKeyHash; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public Long getLastCheckedIsCurrent() { return lastCheckedIsCurrent; }
    public void setLastCheckedIsCurrent(Long lastCheckedIsCurrent) { this.lastCheckedIsCurrent = lastCheckedIsCurrent; }
}
