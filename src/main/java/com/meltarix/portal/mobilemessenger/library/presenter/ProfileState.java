package com.meltarix.portal.mobilemessenger.library.presenter;

import com.meltarix.portal.mobilemessenger.data.Profile;

/**
 * What the profile screen knows about a user: the stored profile and how the user relates to the
 * account holder.
 */
public final class ProfileState {
    public final Profile profile;
    /** A system account: it has no phone, contact or verify rows and can't be added. */
    public final boolean isOwnProfile;
    public final boolean isContact;
    private final boolean knownUser;
    /** A known user keeps no stale status line while its presence is hidden. */
    public final boolean resetSubtitle;

    public ProfileState(Profile profile, boolean knownAccount, boolean contact, boolean knownUser) {
        this.profile = profile;
        this.isOwnProfile = knownAccount;
        this.isContact = contact;
        this.knownUser = knownUser;
        this.resetSubtitle = knownUser;
    }

    public boolean isKnown() {
        return knownUser;
    }
}
