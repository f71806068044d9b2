/*
 * Answers user profile questions by reading the preferences session and the user data store inside
 * Singles that run on subscription. Missing data comes back as an empty string rather than null or
 * an error. getProfile is the only method that writes: it obtains the profile manager from the
 * service connection and pushes a profile update for the current user.
 */
package com.meltarix.portal.mobilemessenger.library.notify;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.messaging.ProfileManager;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import rx.Single;

public class UserProfileImpl implements UserProfile {

    static final String logTag = "a";

    // Current user profile and preferences
    final UserPreferences session;

    // Handle to the user profile store
    final UserDataStore userStore;

    // Handle to the service locator
    final ServiceConnection serviceLocator;

    // System clock
    private final TimeSource clock;

    /**
     * Class instantiator
     * @param session user preferences store handle
     * @param userStore user profile store handle
     * @param serviceLocator service locator handle
     * @param clock time source
     */
    @Inject
    public UserProfileImpl(final UserPreferences session,
                           final UserDataStore userStore,
                           final ServiceConnection serviceLocator,
                           final TimeSource clock) {
        this.session = session;
        this.userStore = userStore;
        this.serviceLocator = serviceLocator;
        this.clock = clock;
    }

    @Override
    @Nonnull
    public Single<String> getPhoneNumber(@Nonnull final String userId) {
        // Resolution is deferred to subscription, so a change of session label between this call
        // and subscription is seen.
        return Single.fromCallable(() -> resolvePhone(userId));
    }

    private String resolvePhone(String userJid) throws Exception {
        String phone;
        // The current user's phone comes only from the session, even when that is null. Only other
        // users fall back through the stored user details and then the profile.
        if (userJid.equals(session.getLabel())) {
            phone = session.getPhone();
        } else {
            // Fall back to the profile's phone number when the user details have none.
            final UserDetails user = userStore.findUserDetails(userJid);
            phone = user == null ? null : user.getPhoneNumber();
            if (phone == null) {
                final Profile profile = userStore.findProfile(userJid);
                phone = profile == null ? null : profile.getPhone();
            }
        }
        // A phone number missing from all sources becomes "", so subscribers never receive null.
        return phone == null ? "" : phone;
    }

    @Override
    @Nonnull
    public Single<String> getNickname(@Nonnull final String userId) {
        return Single.fromCallable(() -> resolveNickname(userId));
    }

    private String resolveNickname(String userJid) throws Exception {
        // A missing profile and a profile with no nickname both give "".
        Profile profile = userStore.findProfile(userJid);
        if (profile != null && profile.getNickname() != null) {
            return profile.getNickname();
        }
        return "";
    }

    @Override
    @Nonnull
    public final Single<String> getCurrentUserId() {
        // Single.just reads the label when this method is called, not at subscription, unlike the
        // fromCallable lookups in this class.
        return Single.just(session.getLabel());
    }

    @Override
    public Single<String> getTimezone(String aUserId) {
        return Single.fromCallable(() -> resolveTimezone(aUserId));
    }

    private String resolveTimezone(final String userJid) throws Exception {
        // Returns the stored time zone text unchanged. It returns "" when there is no profile or
        // no time zone.
        Profile profile = userStore.findProfile(userJid);
        if (profile != null && profile.getTimezone() != null) {
            return profile.getTimezone();
        }
        return "";
    }

    @Override
    public final Single<Boolean> isTimezoneValid() {
        return Single.fromCallable(this::logTimezone);
    }

    private Boolean logTimezone() throws Exception {
        final String id = session.getLabel();
        final Profile profile = userStore.findProfile(id);
        Logger2.debug2(logTag,"User time zone: " + id + " " + (profile == null ? "null" : profile.getTimezone()));
        // The lookup is logged first, with "null" for a missing profile. The result is true only
        // when a profile exists and its time zone is non-empty according to StringUtils.isEmpty.
        return profile != null && !StringUtils.isEmpty(profile.getTimezone());
    }

    @Override
    public final Single<Profile> getProfile(final boolean force) {
        // Nothing is built or sent until the profile manager's Single emits. The returned Single
        // then follows the manager's syncCurrentUser result.
        return serviceLocator.getService(ProfileManager.class)
                .flatMap(mgr -> updateProfileTimezone(force, mgr));
    }

    private Single updateProfileTimezone(boolean force, ProfileManager mgr) {
        String userId = session.getLabel();
        if (force) {
            // SimpleDateFormat's Z pattern formats the zone offset of the clock's current time in
            // the default time zone, such as "+0100". Reading the injected clock keeps the value
            // under test control.
            String timezone = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(new Date(clock.getTimeMillis()));
            ProfileUpdate.Builder update = ProfileUpdate.Builder.create(userId);
            // The offset goes into statusMessage, and updateEmail is set in both branches, so only
            // the value sent differs between them.
            update.profile.statusMessage = timezone;
            update.profile.updateEmail = true;
            return mgr.syncCurrentUser(Single.just(update.build()));
        } else {
            // Clear the time zone
            ProfileUpdate.Builder update = ProfileUpdate.Builder.create(userId);
            // Sending null instead of an offset is what the non-forced branch pushes through the
            // same sync call.
            update.profile.statusMessage = null;
            update.profile.updateEmail = true;
            return mgr.syncCurrentUser(Single.just(update.build()));
        }
    }
}
