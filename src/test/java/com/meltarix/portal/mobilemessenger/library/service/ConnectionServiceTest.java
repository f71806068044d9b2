/*
 * Robolectric tests of the app's server connection. Each connection test subscribes to the
 * service's connection states before waiting, collecting every state in a list, and then polls in
 * 50 ms steps until the expected state appears or a bounded wait runs out. The reconnection check
 * compares positions in that list rather than presence, because OFFLINE and CONNECTED entries from
 * earlier rounds stay in it. The screen test advances both the main looper's clock and real time,
 * because the banner's timers run on the looper while the connection runs on other threads.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.CONNECTED;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.OFFLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatScreenTest;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ConnectionServiceTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** The app reconnects after the server drops its connection, also once the connection was stopped and started again. */
    @Test
    public void connectsAfterLoginAndReconnectsAfterTheServerDropsTheConnection() throws Exception {
        ServiceConnection service = app.connect();
        // A CopyOnWriteArrayList is used because the connection's threads add states while the
        // test thread reads the list, and contains and toString then work on a consistent
        // snapshot.
        List<ServerConnection.ConnectionState> states = new CopyOnWriteArrayList<>();
        service.observeStates().subscribe(states::add);
        await(states, CONNECTED);
        reconnectsAfterTheServerDropsTheConnection(states);

        // serviceSubject holds the current ServerConnection. Stopping and starting it, with
        // connectBlocking returning true, brings it back to CONNECTED before the second drop, so
        // reconnection is also checked on a restarted connection.
        ServerConnection connection = service.serviceSubject.getValue();
        connection.stop();
        connection.start();
        assertTrue(connection.connectBlocking());
        reconnectsAfterTheServerDropsTheConnection(states);
    }

    private void reconnectsAfterTheServerDropsTheConnection(List<ServerConnection.ConnectionState> states)
            throws InterruptedException {
        // Only an OFFLINE at index before or later counts as the drop. For example, with [OFFLINE,
        // CONNECTED] already recorded, before is 2 and an OFFLINE is needed at index 2 or beyond.
        int before = states.size();
        app.server.dropConnections();
        // Each wait is at most 400 × 50 ms = 20 s. lastIndexOf gives -1 while the state is absent,
        // which keeps the loop going.
        for (int i = 0; i < 400 && states.lastIndexOf(OFFLINE) < before; i++) {
            Thread.sleep(50);
        }
        int dropped = states.lastIndexOf(OFFLINE);
        assertTrue(states.toString(), dropped >= before);
        // The reconnect must come after this drop, so a CONNECTED is only accepted at an index
        // greater than the drop's OFFLINE.
        for (int i = 0; i < 400 && states.lastIndexOf(CONNECTED) < dropped; i++) {
            Thread.sleep(50);
        }
        assertTrue(states.toString(), states.lastIndexOf(CONNECTED) > dropped);
    }

    /**
     * Offline, the chat screen and the chat list show the minimized offline strip over the top of
     * their lists, below the chat's toolbar; back online, "Connected" shows and the banners hide.
     */
    @Test
    public void theScreensShowTheOfflineStripOverTheirListsUntilTheAppIsBackOnline() throws Exception {
        ActivityController<ChatActivity> chat = ChatScreenTest.openChat(app, new Device(app.standIn, "+4915110000001"));
        View banner = chat.get().findViewById(R.id.connection_state_indicator);
        showsTheOfflineStripUntilOnline(banner, chat.get().findViewById(R.id.message_list_view));
        // The banner's container must start at or below the toolbar's bottom edge, so the toolbar
        // stays uncovered.
        assertTrue(((View) banner.getParent()).getTop() >= chat.get().findViewById(R.id.toolbar).getBottom());

        chat.pause();
        StandaloneMainActivity chatList = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        showsTheOfflineStripUntilOnline(chatList.findViewById(R.id.connection_state_indicator), chatList.findViewById(R.id.chat_list_view));
    }

    /** Drops the app's connection and checks the screen's banner until the app is back online. */
    private void showsTheOfflineStripUntilOnline(View banner, View list) throws InterruptedException {
        // 70 steps of 50 ms advance both the looper's clock and real time by 3.5 s, past the 3 s
        // delay.
        for (int i = 0; i < 70; i++) { // the screen watches the connection 3 s after it resumes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // the texts it shows: looks at the screen were seen to miss "Connected", which shows for under 2 s of the clock
        List<String> texts = new ArrayList<>();
        // Recording every text the banner takes means a "Connected" shown only briefly is still
        // caught afterwards.
        RxTextView.textChanges((TextView) banner).map(CharSequence::toString).subscribe(texts::add);
        app.server.dropConnections();
        until(banner::isShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // its slide to the strip
        assertTrue(banner.isShown());
        // Sharing the list's parent and top puts the banner over the top of the list rather than
        // above it.
        assertEquals(list.getParent(), banner.getParent());
        assertEquals(list.getTop(), banner.getTop());
        // The visible part is the height plus the translation (negative once slid up), and it must
        // equal 8 dp. At density 2.0 that is 16 px, within half a pixel.
        assertEquals(8 * app.context.getResources().getDisplayMetrics().density, banner.getHeight() + banner.getTranslationY(), 0.5f);

        until(() -> texts.contains(app.context.getString(R.string.msg_connection_status_view_connected)));
        // Two more seconds of looper time after "Connected" let the banner finish hiding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(banner.isShown());
    }

    @Test
    public void aRefusedTokenIsRenewedWithTheRefreshTokenAndTheAppLogsInAgain() throws Exception {
        // The outdated token makes the first login fail, and the test expects a new token and no
        // read-only mode once CONNECTED is reached.
        app.user.setToken("outdated-token");
        ServiceConnection service = app.connect();
        List<ServerConnection.ConnectionState> states = new CopyOnWriteArrayList<>();
        service.observeStates().subscribe(states::add);

        await(states, CONNECTED);
        assertNotEquals("outdated-token", app.user.getToken());
        assertFalse(app.user.isReadOnlyMode());
    }

    @Test
    public void aRefreshTokenTheServerRefusesLogsTheUserOutForGood() throws Exception {
        app.user.setToken("outdated-token");
        app.user.setRefreshToken("revoked-token");
        ServiceConnection service = app.connect();

        // stateSubject carries the service's own states, not the connection's. It is polled for up
        // to 20 s until PERMANENTLY_LOGGED_OUT.
        for (int i = 0; i < 400 && service.stateSubject.getValue() != ServiceConnection.ConnectionState.PERMANENTLY_LOGGED_OUT; i++) {
            Thread.sleep(50);
        }
        assertEquals(ServiceConnection.ConnectionState.PERMANENTLY_LOGGED_OUT, service.stateSubject.getValue());
        assertFalse(app.user.isLoggedIn());
    }

    /**
     * Checks for presence anywhere in the list, so a state reached earlier passes at once. The
     * failure message lists the states seen so far.
     */
    private static void await(List<ServerConnection.ConnectionState> states, ServerConnection.ConnectionState state)
            throws InterruptedException {
        for (int i = 0; i < 400 && !states.contains(state); i++) {
            Thread.sleep(50);
        }
        assertTrue(states + " lack " + state, states.contains(state));
    }
}
