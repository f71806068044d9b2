/*
 * Defines asynchronous lookups of a user's nickname, phone and time zone, the current user id, a
 * time zone check, and a profile sync.
 */
package com.meltarix.portal.mobilemessenger.library.notify;

import com.meltarix.portal.mobilemessenger.data.Profile;

import javax.annotation.Nonnull;

import rx.Single;

public interface UserProfile {
    @Nonnull
    Single<String> getNickname(@Nonnull String userJid);

    @Nonnull
    Single<String> getCurrentUserId();

    Single<Boolean> isTimezoneValid();

    Single<String> getTimezone(String id);

    Single<Profile> getProfile(boolean force);

    @Nonnull
    Single<String> getPhoneNumber(@Nonnull String userJid);
}
