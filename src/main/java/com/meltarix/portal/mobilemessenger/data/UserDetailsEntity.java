/*
 * Holds details for one user: a raw contact id, phone number, mail address, jid and profile image
 * uri, a sentToServer flag, a sync version, and the ids of the current public key and the current
 * keyblock key. The Strings and Longs are nullable. sentToServer is the only primitive, so it
 * always reads true or false.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of USER_DETAILS, as UserDetailsEntityDao reads and writes it. */
public class UserDetailsEntity {
    private Long id;
    private String rawContactId;
    private String phoneNumber;
    private String mailAddress;
    private String jid;
    private String profileImageUri;
    /**
     * Primitive boolean that is false until set, unlike the nullable Long fields after it.
     */
    private boolean sentToServer;
    private Long syncVersion;
    /**
     * currentPublicKeyId and currentKeyblockKeyId are nullable Long numbers, not byte arrays;
     * unboxing either one while it is null throws NullPointerException.
     */
    private Long currentPublicKeyId;
    private Long currentKeyblockKeyId;

    /**
     * Ten positional arguments; rawContactId, phoneNumber, mailAddress, jid and profileImageUri
     * are consecutive Strings, so a swapped pair compiles silently.
     */
    public UserDetailsEntity(Long id, String rawContactId, String phoneNumber, String mailAddress, String jid, String profileImageUri, boolean sentToServer, Long syncVersion, Long currentPublicKeyId, Long currentKeyblockKeyId) {
        this.id = id;
        this.rawContactId = rawContactId;
        this.phoneNumber = phoneNumber;
        this.mailAddress = mailAddress;
        this.jid = jid;
        this.profileImageUri = profileImageUri;
        this.sentToServer = sentToServer;
        this.syncVersion = syncVersion;
        this.currentPublicKeyId = currentPublicKeyId;
        this.currentKeyblockKeyId = currentKeyblockKeyId;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getRawContactId() { return rawContactId; }
    public void setRawContactId(String rawContactId) { this.rawContactId = rawContactId; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getMailAddress() { return mailAddress; }
    public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getProfileImageUri() { return profileImageUri; }
    public void setProfileImageUri(String profileImageUri) { this.profileImageUri = profileImageUri; }
    public boolean getSentToServer() { return sentToServer; }
    public void setSentToServer(boolean sentToServer) { this.sentToServer = sentToServer; }
    public Long getSyncVersion() { return syncVersion; }
    public void setSyncVersion(Long syncVersion) { this.syncVersion = syncVersion; }
    public Long getCurrentPublicKeyId() { return currentPublicKeyId; }
    public void setCurrentPublicKeyId(Long currentPublicKeyId) { this.currentPublicKeyId = currentPublicKeyId; }
    public Long getCurrentKeyblockKeyId() { return currentKeyblockKeyId; }
    public void setCurrentKeyblockKeyId(Long currentKeyblockKeyId) { this.currentKeyblockKeyId = currentKeyblockKeyId; }
}
