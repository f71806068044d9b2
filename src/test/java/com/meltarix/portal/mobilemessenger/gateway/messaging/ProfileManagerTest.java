/*
 * Checks, over connections that StandInClients logs in, that a profile one device publishes
 * through ProfileManager.syncCurrentUser can be read by another device, picture bytes included. It
 * also checks that a later ProfileManager.run on the reading device refetches a changed profile
 * and leaves an unchanged one alone. Each device gets its own ProfileManager from online. The
 * proof is in the reading device's users store, where the test compares each profile's version and
 * last-sync timestamp before and after the change.
 */
package com.meltarix.portal.mobilemessenger.gateway.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.avatar.AvatarFileStore;
import com.meltarix.portal.mobilemessenger.host.AppDirectories;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.Device;
import com.meltarix.portal.mobilemessenger.xmpp.ProfileBackend;
import com.meltarix.portal.mobilemessenger.xmpp.StandInClients;
import com.meltarix.portal.mobilemessenger.xmpp.model.ProfileUpdate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import rx.Single;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    @Rule
    public final StandInClients clients = new StandInClients();

    /** Logs in and makes the profile manager over the profile IQs, as the program joins them. */
    private ProfileManager online(Device device) throws Exception {
        // Logging in comes first, since the ProfileBackend built next is made over device.manager;
        // each manager also gets its own single-thread executor.
        clients.online(device);
        return new ProfileManager(new ProfileBackend(device.manager), device.users, device.chats,
                new AvatarFileStore(new AppDirectories(RuntimeEnvironment.getApplication())), Executors.newSingleThreadExecutor());
    }

    @Test
    public void ownProfileIsSetFetchedByAnotherUserAndSyncRefetchesOnlyChangedOnes() throws Exception {
        Device alice = new Device(clients, "+491510000301");
        Device bob = new Device(clients, "+491510000302");
        Device carol = new Device(clients, "+491510000303");
        ProfileManager aliceProfiles = online(alice);
        ProfileManager bobProfiles = online(bob);
        // The third device only has to be online, so that the second device holds a profile that
        // never changes; its manager is not kept.
        online(carol);
        // These five bytes go out Base64-encoded in the update and must come back unchanged from
        // the file the reader stores.
        byte[] picture = {1, 2, 3, 4, 5};

        // ProfileUpdate's flags name other fields than they carry, as ProfileSetIQ reads them
        ProfileUpdate.Builder update = ProfileUpdate.Builder.create(alice.jid);
        // The assertions below show where each value lands: lastName as nickname, firstName as
        // status, statusMessage as timezone and imageData as the picture file.
        update.profile.updateStatus = true;
        update.profile.lastName = "Alice";
        update.profile.updateImage = true;
        update.profile.firstName = "busy";
        update.profile.updateEmail = true;
        update.profile.statusMessage = "Europe/Berlin";
        update.profile.updateName = true;
        update.profile.imageData = StringUtils.toBase64(picture);
        // toBlocking().value() waits for the emitted own profile, so the profile is set on the
        // server before the other device fetches it.
        assertEquals("Alice", aliceProfiles.syncCurrentUser(Single.just(update.build())).toBlocking().value().getNickname());

        Profile fetched = bobProfiles.loadProfile(alice.jid);
        assertEquals("Alice", fetched.getNickname());
        assertEquals("busy", fetched.getStatus());
        assertEquals("Europe/Berlin", fetched.getTimezone());
        // getPictureLocalFile gives a URI string, so its path is taken before the file is read and
        // compared byte for byte.
        assertArrayEquals(picture, Files.readAllBytes(new File(Uri.parse(fetched.getPictureLocalFile()).getPath()).toPath()));
        // This timestamp is kept so the last assertion can show that run left the unchanged
        // profile's sync time alone.
        Long carolSynced = bobProfiles.loadProfile(carol.jid).getTimestampLastSynchronization();

        ProfileUpdate.Builder status = ProfileUpdate.Builder.create(alice.jid);
        // Only updateImage is set, which by the pairing above carries firstName as the status, so
        // the status is the only field that changes.
        status.profile.updateImage = true;
        status.profile.firstName = "free";
        aliceProfiles.syncCurrentUser(Single.just(status.build())).toBlocking().value();
        Thread.sleep(5);
        // run is called on the test thread, and the reads below follow its return directly, so the
        // refetch they check happens within this call.
        bobProfiles.run();

        Profile alicesNow = bob.users.findProfile(alice.jid);
        assertEquals("free", alicesNow.getStatus());
        // A new version, compared with the one fetched first, marks the profile as refetched after
        // the change.
        assertNotEquals(fetched.getVersion(), alicesNow.getVersion());
        // The unchanged profile's last-sync timestamp equals the one read before run, so run
        // skipped it.
        assertEquals(carolSynced, bob.users.findProfile(carol.jid).getTimestampLastSynchronization());
    }
}
