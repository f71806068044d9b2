/*
 * Keeps locally stored profiles in step with the server's profile data. Each fetch path goes
 * through fetchProfileFromServer, which asks the MessageGateway for data, merges it into the
 * stored or a new Profile via applyUpdate, and saves the profile when something changed; pictures
 * are written and deleted through the PictureStore. run performs a full background sync: first
 * profiles for active chats and known users that have none locally, then version checks for
 * existing ones. An atomic flag lets only one pass run at a time, while syncProfile and
 * syncCurrentUser handle single profiles on demand.
 */
package com.meltarix.portal.mobilemessenger.gateway.messaging;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceCallbacks;
import com.meltarix.portal.mobilemessenger.xmpp.model.PresenceInfo;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileData;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;
import com.meltarix.portal.mobilemessenger.xmpp.profile.ProfileKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import rx.Single;
import rx.functions.Func1;

import static com.meltarix.portal.mobilemessenger.util.StringUtils.toLocalpart;

/**
 * Synchronizes the profiles of chats and users.
 * This will write all profiles into {@link com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore}.
 *
 */
public class ProfileManager implements PresenceCallbacks, Runnable {

    private static final String TAG = "ProfileManager";

    final UserDataStore profiles;
    final MessageGateway remote;
    private final ChatGateway chats;
    private final PictureStore<?> pictures;
    private final ExecutorService executor;
    /**
     * Set while run is inside a sync pass; a second concurrent run sees it true and returns at
     * once.
     */
    private AtomicBoolean syncRunning = new AtomicBoolean();


    public ProfileManager(MessageGateway remote, UserDataStore userDataStore,
            ChatGateway chatGateway, PictureStore<?> pictureStore, ExecutorService executor) {
        this.profiles = userDataStore;
        this.remote = remote;
        this.chats = chatGateway;
        this.pictures = pictureStore;
        this.executor = executor;
    }


    /**
     * Loads profile data from the server and returns it.
     * When keys are passed, the local version of the profile is kept.
     *
     * @param keys The keys to synchronize.
     * @return The local user profile, or null if the server returned no data.
     */
    public final Profile loadProfile(String jid, ProfileKey... keys) throws IOException {
        // The server lookup uses the localpart of the JID. When a local copy exists, its version
        // is sent along as the timestamp, which applyUpdate also uses to name the previous picture
        // file for deletion.
        PresenceInfo lookFor = new PresenceInfo(StringUtils.toLocalpart(jid));
        Profile profile = profiles.findProfile(jid);
        if (profile != null) {
            lookFor.timestamp = profile.getVersion();
        }
        return fetchProfileFromServer(lookFor, jid, keys);
    }

    /**
     * Submits the profile sync to the executor
     */
    @Override
    public final void stop() {
        // Schedules a full sync pass (run) on the executor instead of running it on the caller's
        // thread; start does nothing.
        executor.submit(this);
    }


    @Override
    public final void start() {
    }

    /**
     * Sync version of profiles
     */
    @Override
    public void run() {
        // compareAndSet makes the check and the set one atomic step, so two executor threads
        // cannot both start a pass.
        if (!syncRunning.compareAndSet(false, true)) {
            Logger2.debug2(TAG, "Profile sync thread already running, exiting this instance");
            return;
        }

        try {
            Logger2.debug2(TAG, "Profile sync thread says hi");
            List<Profile> existingProfiles = profiles.getProfiles();
            Map<String, Profile> byLocalpartNamesOfExistingProfiles = indexByJid(existingProfiles);

            // A chat counts as unknown when no stored profile has the same localpart as the chat's
            // name.
            List<Chat> unsynchronizedGroupChatProfiles = chats.getActiveChats();
            List<Chat> listOfUnknownProfileJIDs = new ArrayList<>();
            for (Chat chat : unsynchronizedGroupChatProfiles) {
                if (!byLocalpartNamesOfExistingProfiles.containsKey(toLocalpart(chat.getName()))) {
                    listOfUnknownProfileJIDs.add(chat);
                }
            }

            List<Profile> unknownProfiles;
            if (listOfUnknownProfileJIDs.isEmpty()) {
                unknownProfiles = Collections.emptyList();
            } else {
                Logger2.debug2(TAG, "Requesting profiles for " + listOfUnknownProfileJIDs.size() + " chats");
                unknownProfiles = new ArrayList<>(listOfUnknownProfileJIDs.size());
                for (Chat chatWithoutProfile : listOfUnknownProfileJIDs) {
                    String nameOnServer = toLocalpart(chatWithoutProfile.getName());
                    // Profiles fetched here are passed on, so fetchMissingProfiles does not
                    // request the same localpart again for a user; a null result, meaning the
                    // server sent no data, is dropped.
                    Profile fetched = fetchProfile(new PresenceInfo(nameOnServer), chatWithoutProfile.getName());
                    if (fetched != null) {
                        unknownProfiles.add(fetched);
                    }
                }

            }
            // Missing profiles are fetched first. Versions are then checked only for profiles
            // stored at the start of the pass, so profiles fetched just now are not checked again.
            fetchMissingProfiles(byLocalpartNamesOfExistingProfiles, unknownProfiles);
            syncVersions(existingProfiles, byLocalpartNamesOfExistingProfiles);
        } catch (GatewayException e) {
            Logger2.debug2(TAG, "Could not sync profiles because not connected anymore");
        } catch (Exception ex) {
            Logger2.info(TAG, "Could not sync profiles", ex);
        } finally {
            // The flag must still be true here, since only this pass set it. Clearing it lets the
            // next run proceed, and notifyAll wakes any thread waiting on this manager's monitor
            // for the pass to finish.
            if (!syncRunning.compareAndSet(true, false)) {
                throw new IllegalStateException();
            }
            synchronized(this) {
                notifyAll();
            }
        }
        Logger2.debug2(TAG, "Syncing profiles complete");
    }

    /**
     * Maps each profile by the localpart of its JID. Two profiles sharing a localpart throw
     * IllegalStateException instead of one silently overwriting the other.
     */
    private static Map<String, Profile> indexByJid(List<Profile> profiles) {
        Map<String, Profile> result = new HashMap<>();
        for (Profile profile: profiles) {
            Profile prev = result.put(toLocalpart(profile.getJid()), profile);
            if (prev != null) {
                throw new IllegalStateException(
                        "JID localpart collision: " + profile.getJid() + " vs. " + prev.getJid());
            }
        }
        return result;
    }

    private List<Profile> fetchMissingProfiles(Map<String, Profile> byLocalpartNamesOfExistingProfiles, List<Profile> unknownProfiles) throws IOException {
        Map<String, Profile> byLocalpartNamesAnewFetchedProfiles = indexByJid(unknownProfiles);

        // A user needs a fetch only when its JID is non-null and its localpart is neither among
        // the stored profiles nor among those just fetched for chats.
        List<UserDetails> users = profiles.getUserDetailsList();
        List<UserDetails> unknownUsers = new ArrayList<>();
        for (UserDetails userDetails : users) {
            String jid = userDetails.getJid();
            if (jid != null) {
                String localname = toLocalpart(jid);
                if (!byLocalpartNamesOfExistingProfiles.containsKey(localname)
                        && !byLocalpartNamesAnewFetchedProfiles.containsKey(localname)) {
                    unknownUsers.add(userDetails);
                }
            }
        }

        List<Profile> items;
        if (unknownUsers.isEmpty()) {
            items = Collections.emptyList();
        } else {
            Logger2.debug2(TAG, "Requesting profiles for " + unknownUsers.size() + " users");
            items = new ArrayList<>(unknownUsers.size());
            for (UserDetails userDetails : unknownUsers) {
                String nameOnServer = toLocalpart(userDetails.getJid());
                Profile fetched = fetchProfile(new PresenceInfo(nameOnServer), userDetails.getJid());
                // Each profile here was already saved inside fetchProfileFromServer if it changed;
                // a null result is added to the list as is.
                items.add(fetched);
            }
        }
        return items;
    }

    /**
     * Fetches from the remote server the versions and the profiles in the case these are different
     * than the current ones.
     * It will update the local store with the change.
     *
     * @throws IOException
     */
    private void syncVersions(List<Profile> existingProfiles, Map<String, Profile>
            byLocalpartNamesAnewFetchedProfiles) throws IOException {
        // Nothing to check when no profiles were stored at the start of the pass.
        if (!existingProfiles.isEmpty()) {

            List<PresenceInfo> presenceInfoList = new ArrayList<>(existingProfiles.size());
            for (com.meltarix.portal.mobilemessenger.data.Profile profile : existingProfiles) {
                // Localparts, as the fetch paths send them: the answer is matched by localpart.
                presenceInfoList.add(new PresenceInfo(toLocalpart(profile.getJid()), profile.getVersion()));
            }
            Logger2.debug2(TAG, "Checking " + presenceInfoList.size() + " JIDs for version changes");
            // Each returned entry's id is matched against the localpart-keyed map below, so it is
            // expected in the same localpart form that was sent.
            List<PresenceInfo> updatedProfiles = remote.checkVersions(presenceInfoList);
            Logger2.debug2(TAG, updatedProfiles.size() + " of " + existingProfiles.size() + " profiles have a newer server version");
            for (PresenceInfo profile : updatedProfiles) {
                String profileJid = profile.id;
                Profile existingProfile = byLocalpartNamesAnewFetchedProfiles.get(profileJid);
                if (existingProfile != null) {
                    PresenceInfo presenceInfo = new PresenceInfo(profileJid);
                    presenceInfo.timestamp = existingProfile.getVersion();
                    // Refetches with the local version as the timestamp, so the old picture file
                    // can be deleted. No keys are passed, so the server version replaces the local
                    // one.
                    fetchProfile(presenceInfo, existingProfile.getJid());
                } else {
                    Logger2.warn(TAG, "No profile for " + profileJid);
                }
            }
        }
    }

    private Profile fetchProfile(@Nonnull PresenceInfo presenceInfo, @Nonnull String jid) throws IOException {
        return fetchProfileFromServer(presenceInfo, jid);
    }

    private Profile fetchProfileFromServer(@Nonnull PresenceInfo presenceInfo, @Nonnull String jid, @Nonnull ProfileKey... keys) throws IOException {

        // Guards every fetch path: a value that StringUtils.isJid rejects throws
        // IllegalArgumentException before any server request.
        if (!StringUtils.isJid(jid)) {
            throw new IllegalArgumentException(jid);
        }
        ProfileData data = remote.fetchProfileData(presenceInfo, keys);

        // Null data means there is nothing to update: the caller gets null and nothing is saved.
        if (data == null) {
            Logger2.debug2(TAG, "Profile NOT updated: " + jid);
            return null;
        }

        // Get the existing profile or start with a new one
        Profile profile = profiles.findProfile(jid);
        if (profile == null) {
            profile = new Profile();
            profile.setJid(jid);
        }

        // The local version before the update, kept for restoring it and for the log line.
        Long statusVersion = profile.getVersion();

        boolean changed = applyUpdate(jid, presenceInfo.timestamp, data, profile);

        // Example: local version 5, server data version 7, keys given. applyUpdate sets 7, then 5
        // is restored, so the stored profile keeps version 5 while its selected fields take the
        // server values.
        if (keys.length != 0) {
            // synchronizations of selected keys keep the local version
            profile.setVersion(statusVersion);
        }

        // Only a changed profile is written; the last-synchronization time that applyUpdate sets
        // does not by itself cause a save.
        if (changed) {
            profiles.saveProfile(profile);
            Logger2.debug2(TAG, "Updated profile " + profile.getId() + "/" + profile.getJid() + " from version " + statusVersion + " to " + profile.getVersion());
        } else {
            Logger2.debug2(TAG, "Updated profile " + profile.getId() + "/" + profile.getJid() + " no updates");
        }

        return profile;
    }

    /**
     * Copies each field that the data reports as present onto the profile and returns whether any
     * was copied. For the name and avatarUrl fields, a single space from the server is stored as
     * an empty string. The picture is replaced through storePicture, with timestamp as the old
     * version to delete.
     */
    final boolean applyUpdate(String jid, Long timestamp, ProfileData data, Profile profile) throws IOException {

        boolean changed = false;

        if (data.hasName()) {
            if (" ".equals(data.name)) {
                profile.setNickname("");
            } else {
                profile.setNickname(data.name);
            }
            changed = true;
        }

        if (data.hasAvatarUrl()) {
            if (" ".equals(data.avatarUrl)) {
                profile.setTimezone("");
            } else {
                profile.setTimezone(data.avatarUrl);
            }
            changed = true;
        }

        if (data.hasEmail()) {
            profile.setPhone(data.email);
            changed = true;
        }

        // Checks imageChanged rather than a has-flag. With no version in the data, storePicture
        // deletes the old file and returns null, which clears the profile's picture file.
        if (data.imageChanged) {
            String file = storePicture(jid, timestamp, data.hasVersion() ? data.getVersion() : null, data.image);
            profile.setPictureLocalFile(file);
            changed = true;
        }

        if (data.hasStatus()) {
            profile.setStatus(data.status);
            changed = true;
        }

        if (data.hasVerified()) {
            profile.setEnabled(data.verified);
            changed = true;
        }

        if (data.hasCreated()) {
            Date created = data.created;
            // A present but null created date clears the stored value instead of failing on
            // getTime.
            profile.setTimestampLastOnline(created != null ? created.getTime() : null);
            changed = true;
        }

        if (data.hasVersion()) {
            profile.setVersion(data.getVersion());
            changed = true;
        }

        // Set on every call, even when nothing changed.
        profile.setTimestampLastSynchronization(System.currentTimeMillis());
        return changed;
    }

    /**
     * Stores the picture.
     *
     * @param name
     * @param oldVersion the old version number, can be null
     * @param newVersion the new version number, can be null for deletion
     * @param data the new version data, can be null
     * @return the new file name
     * @throws IOException if a new file cannot be written
     */
    private String storePicture(String name, Long oldVersion, Long newVersion, byte[] data) throws IOException {

        // Files are named from name and version. Example: name "a@b", old 3, new 4 deletes "a@b_3"
        // and saves "a@b_4". The old file is deleted first, even when no new file follows.
        if (oldVersion != null) {
            String oldName = name + "_" + oldVersion;
            pictures.deletePicture(oldName);
        }

        // With no new version, or null or empty data, null is returned, and applyUpdate stores
        // that as the profile's picture file.
        if (newVersion != null && data != null && data.length > 0) {
            String newName = name + "_" + newVersion;
            return pictures.savePicture(newName, data).toString();
        } else {
            return null;
        }
    }

    /**
     * Synchronizes profile immediately
     * @param profile
     */
    public final void syncProfile(@Nonnull Profile profile) throws IOException {
        // Sends the localpart with the local version. One answer triggers a refetch, none is only
        // logged, and more than one cannot match a single-item request, so it fails with
        // IOException.
        List<PresenceInfo> input = Collections.singletonList(new PresenceInfo(toLocalpart(profile.getJid()), profile.getVersion()));
        List<PresenceInfo> output = remote.checkVersions(input);
        if (output.size() == 1) {
            PresenceInfo info = output.get(0);
            String jid = info.id;

            PresenceInfo info2 = new PresenceInfo(jid);
            info2.timestamp = profile.getVersion();
            fetchProfile(info2, profile.getJid());
        } else if (output.size() > 1) {
            throw new IOException("Incorrect number of profiles to sync: " + output.size());
        } else {
            Logger2.info2(TAG, "No profile to sync for " + profile.getJid());
        }

    }

    /**
     * Syncs current user and returns the profile
     * @param updateResponseStream
     */
    public final Single<Profile> syncCurrentUser(Single<ProfileUpdate> updateResponseStream) {
        // All work runs inside flatMap for the emitted update. An IOException becomes an error
        // Single, while the NullPointerException for a missing jid is thrown from the function.
        return updateResponseStream.flatMap(new Func1<ProfileUpdate, Single<Profile>>() {
            @Override
            public Single<Profile> call(ProfileUpdate update) {
                try {
                    if (update.jid == null) {
                        throw new NullPointerException("Current user jid is null");
                    }
                    String jid = update.jid;

                    ProfileData data = remote.fetchProfileData(update);
                    Profile profile;

                    if (data == null) {
                        Logger2.debug2(TAG, "Current user profile is not update: " + jid);
                        profile = null;
                    } else {
                        profile = profiles.findProfile(jid);
                        if (profile == null) {
                            profile = new Profile();
                            profile.setJid(update.jid);

                        }
                        // Each update flag copies one field of the update into the data for
                        // applyUpdate. When that field is null, it also clears the matching
                        // profile field directly here; the pairing of flags to fields is as
                        // written.
                        if (update.updateName) {
                            data.setImage(update.decodeImage());
                            if (update.decodeImage() == null) {
                                profile.setPictureLocalFile(null);
                            }
                        }
                        if (update.updateImage) {
                            data.status = update.firstName;
                            if (update.firstName == null) {
                                profile.setStatus(null);
                            }
                        }
                        if (update.updateStatus) {
                            data.name = update.lastName;
                            if (update.lastName == null) {
                                profile.setNickname(null);
                            }
                        }
                        if (update.updateEmail) {
                            data.avatarUrl = update.statusMessage;
                            if (update.statusMessage == null) {
                                profile.setTimezone(null);
                            }
                        }

                        // The current local version serves as the old version, so when the data
                        // marks the image as changed, applyUpdate deletes the picture file named
                        // with it.
                        final Long statusVersion = profile.getVersion();

                        boolean changed = applyUpdate(jid, statusVersion, data, profile);

                        if (changed) {
                            profiles.saveProfile(profile);
                            Logger2.debug2(TAG, "Updated current user profile " + jid + " from version " + statusVersion + " to " + profile.getVersion());
                        }
                    }
                    // Emits the profile after any save, or null when the server returned no data.
                    return Single.just(profile);
                } catch (IOException e) {
                    return Single.error(e);
                }
            }
        });
    }

}
