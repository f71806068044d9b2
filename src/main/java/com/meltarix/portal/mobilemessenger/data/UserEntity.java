/*
 * Holds one contact: a raw contact id, a name, an image uri, a starred flag, and counts of times
 * contacted and of phone numbers.
 */
package com.meltarix.portal.mobilemessenger.data;

/** One row of USERS, as UserEntityDao reads and writes it. */
public class UserEntity {
    private Long id;
    private String rawContactId;
    private String name;
    private String contactImageUri;
    /**
     * Boxed Boolean; code that unboxes getStarred() must handle null.
     */
    private Boolean starred;
    /**
     * Both counts are nullable Integer values that nothing here keeps non-negative or updates, and
     * unboxing either one while null throws NullPointerException.
     */
    private Integer timesContacted;
    private Integer numPhoneNumbers;

    /**
     * Every argument is a reference type, so null is accepted for any of them.
     */
    public UserEntity(Long id, String rawContactId, String name, String contactImageUri, Boolean starred, Integer timesContacted, Integer numPhoneNumbers) {
        this.id = id;
        this.rawContactId = rawContactId;
        this.name = name;
        this.contactImageUri = contactImageUri;
        this.starred = starred;
        this.timesContacted = timesContacted;
        this.numPhoneNumbers = numPhoneNumbers;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getRawContactId() { return rawContactId; }
    public void setRawContactId(String rawContactId) { this.rawContactId = rawContactId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContactImageUri() { return contactImageUri; }
    public void setContactImageUri(String contactImageUri) { this.contactImageUri = contactImageUri; }
    public Boolean getStarred() { return starred; }
    public void setStarred(Boolean starred) { this.starred = starred; }
    public Integer getTimesContacted() { return timesContacted; }
    public void setTimesContacted(Integer timesContacted) { this.timesContacted = timesContacted; }
    public Integer getNumPhoneNumbers() { return numPhoneNumbers; }
    public void setNumPhoneNumbers(Integer numPhoneNumbers) { this.numPhoneNumbers = numPhoneNumbers; }
}
