/*
 * Describes a partial profile change for one jid: each update flag decides whether its field
 * applies, and the builder refuses to build when no flag is set. Callers set flags and values on
 * the builder's public profile. Image data is held as a base64 string and decoded on demand.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

public final class ProfileUpdate {
    public static final class Builder {
        public ProfileUpdate profile;

        private Builder(String jid) {
            profile = new ProfileUpdate(jid);
        }

        public static Builder create(String jid) {
            return new Builder(jid);
        }

        public ProfileUpdate build() {
            // Only the flags are checked, so updateName set with null names still builds.
            if (!profile.updateName && !profile.updateImage && !profile.updateStatus && !profile.updateEmail) {
                throw new IllegalStateException("Nothing set to update");
            }
            return profile;
        }
    }

    // Identifier
    public final String jid;

    // Optional values to update
    public boolean updateName;
    public boolean updateImage;
    public boolean updateStatus;
    public boolean updateEmail;

    public String firstName;
    public String lastName;
    public String imageData;
    public String statusMessage;

    public ProfileUpdate(String jid) {
        this.jid = jid;
    }

    public byte[] decodeImage() {
        if (imageData == null) {
            // A null image yields an empty array, not null.
            return new byte[0];
        }
        return StringUtils.decodeBase64(imageData);
    }
}
