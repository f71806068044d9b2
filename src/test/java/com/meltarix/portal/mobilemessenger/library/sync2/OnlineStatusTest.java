/*
 * Tests that the "show online status" setting reaches the server and decides what another device
 * sees of this app's presence. The setting is first written while there is no connection and
 * marked changed, so the login's synchronizers push it and then clear the mark. The setting is
 * then switched back on through the settings presenter while connected. awaitStatus polls the
 * other device's presence query for the app's jid, idling the main looper on each step, until
 * being PRESENCE_FORBIDDEN matches the expected flag.
 */
package com.meltarix.portal.mobilemessenger.library.sync2;

import static com.meltarix.portal.mobilemessenger.data.BuddyPresence.Status.PRESENCE_FORBIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.BuddyPresence;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class OnlineStatusTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void theShowOnlineStatusSettingReachesTheServerAndDecidesWhatOthersSeeOfPresenceAndLastSeen() throws Exception {
        Device other = new Device(app.standIn, "+4915100000002");
        app.standIn.online(other);
        // Before the app logs in, the other device sees it as plainly offline, not forbidden.
        assertEquals(BuddyPresence.Status.PRESENCE_OFFLINE, other.presence.queryPresence(app.jid).getStatus());

        // switched off with no connection: stored and marked changed, as the settings screen leaves it then
        app.user.preferences.edit().putBoolean("ONLINE_STATE_ENABLED", false).apply();
        app.user.setOnlineStateChanged(true);
        app.connect(); // the login runs the synchronizers
        awaitStatus(other, app.jid, true);
        // The default of true makes a missing key count as still marked.
        for (int i = 0; i < 100 && app.user.preferences.getBoolean("ONLINE_STATE_CHANGED", true); i++) {
            Thread.sleep(50); // the synchronizer clears the mark once the server answered
        }
        assertFalse(app.user.preferences.getBoolean("ONLINE_STATE_CHANGED", true));

        // switched on in the settings screen while connected
        MainPreferenceFragment screen = new MainPreferenceFragment();
        app.component.inject(screen);
        screen.presenter.setOnlineState(true);
        awaitStatus(other, app.jid, false);
        BuddyPresence seen = other.presence.queryPresence(app.jid);
        // Once the status is shown again, the last-seen time must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - seen.getOfflineTime()) < 60_000); // online now: last seen is now
    }

    private static void awaitStatus(Device other, String jid, boolean forbidden) throws Exception {
        // Waits up to 10 s (200 × 50 ms). Idling the looper runs work posted to the main thread,
        // such as the presenter's follow-ups.
        for (int i = 0; i < 200 && (other.presence.queryPresence(jid).getStatus() == PRESENCE_FORBIDDEN) != forbidden; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(forbidden, other.presence.queryPresence(jid).getStatus() == PRESENCE_FORBIDDEN);
    }
}
