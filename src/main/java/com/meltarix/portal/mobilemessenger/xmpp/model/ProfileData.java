/*
 * Mutable profile record in which a null field means unset: the has methods test for null, and
 * setImage also marks the image as changed.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import java.util.Date;

public final class ProfileData {
    public String juid;
    public String name;
    public String email;
    public String status;
    public byte[] image;
    public boolean imageChanged;
    public Date created;
    public Boolean verified;
    public String avatarUrl;
    public Long version;

    public boolean hasName() {
        return name != null;
    }

    public void setImage(byte[] image) {
        this.image = image;
        this.imageChanged = true;
    }

    public boolean hasCreated() {
        return created != null;
    }

    public boolean hasStatus() {
        return status != null;
    }

    public boolean hasVerified() {
        return verified != null;
    }

    public boolean hasEmail() {
        return email != null;
    }

    public long getVersion() {
        // A missing version reads as 0, so use hasVersion to tell an absent version from zero.
        return (version == null) ? 0L : version;
    }

    public boolean hasVersion() {
        return version != null;
    }

    @Override
    public String toString() {
        return "ProfileTO (JUID=" + juid + ", version: " + version;
    }

    public boolean hasAvatarUrl() {
        return avatarUrl != null;
    }
}
