/*
 * Holds one profile: a jid, nickname, status, phone, local picture file, last-online and
 * last-synchronization timestamps, an enabled flag, a version and a time zone string. Every field
 * is a reference type, so each one may be null. The object only stores and returns what it is
 * given.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of PROFILE, as ProfileEntityDao reads and writes it. */
public class ProfileEntity {
    private Long id;
    private String jid;
    private String nickname;
    private String status;
    private String phone;
    private String pictureLocalFile;
    /**
     * Both timestamps are nullable Long values; unboxing getTimestampLastOnline() or
     * getTimestampLastSynchronization() into a long throws NullPointerException while it is unset.
     */
    private Long timestampLastOnline;
    private Long timestampLastSynchronization;
    /**
     * Boxed Boolean that can be true, false or null, so a test such as if (getEnabled()) throws
     * when it is null.
     */
    private Boolean enabled;
    /**
     * Nullable Long; nothing here increments or compares it.
     */
    private Long version;
    /**
     * Kept as a plain string, neither parsed nor checked.
     */
    private String timeZone;

    /**
     * Eleven positional arguments, all of them references, so null is accepted in any position and
     * neighbouring Strings or Longs can be swapped without a compile error.
     */
    public ProfileEntity(Long id, String jid, String nickname, String status, String phone, String pictureLocalFile, Long timestampLastOnline, Long timestampLastSynchronization, Boolean enabled, Long version, String timeZone) {
        this.id = id;
        this.jid = jid;
        this.nickname = nickname;
        this.status = status;
        this.phone = phone;
        this.pictureLocalFile = pictureLocalFile;
        this.timestampLastOnline = timestampLastOnline;
        this.timestampLastSynchronization = timestampLastSynchronization;
        this.enabled = enabled;
        this.version = version;
        this.timeZone = timeZone;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPictureLocalFile() { return pictureLocalFile; }
    public void setPictureLocalFile(String pictureLocalFile) { this.pictureLocalFile = pictureLocalFile; }
    public Long getTimestampLastOnline() { return timestampLastOnline; }
    public void setTimestampLastOnline(Long timestampLastOnline) { this.timestampLastOnline = timestampLastOnline; }
    public Long getTimestampLastSynchronization() { return timestampLastSynchronization; }
    public void setTimestampLastSynchronization(Long timestampLastSynchronization) { this.timestampLastSynchronization = timestampLastSynchronization; }
    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public Long getVersion() { return version; }
    public void setVersion(Long version) { this.version = version; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
}
