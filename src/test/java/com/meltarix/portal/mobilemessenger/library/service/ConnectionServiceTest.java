package com.meltarix.portal.mobilemessenger.library.service;

import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.CONNECTED;
import static com.meltarix.portal.mobilemessenger.library.service.ServerConnection.ConnectionState.OFFLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ConnectionServiceTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void connectsAfterLoginAndReconnectsAfterTheServerDropsTheConnection() throws Exception {
        ServiceConnection service = app.connect();
        List<ServerConnection.ConnectionState> states = new CopyOnWriteArrayList<>();
        service.observeStates().subscribe(states::add);
        await(states, CONNECTED);

        app.server.dropConnections();
        await(states, OFFLINE);
        int dropped = states.lastIndexOf(OFFLINE);
        for (int i = 0; i < 400 && states.lastIndexOf(CONNECTED) < dropped; i++) {
            Thread.sleep(50);
        }
        assertTrue(states.toString(), states.lastIndexOf(CONNECTED) > dropped);
    }

    @Test
    public void aRefusedTokenIsRenewedWithTheRefreshTokenAndTheAppLogsInAgain() throws Exception {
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

        for (int i = 0; i < 400 && service.stateSubject.getValue() != ServiceConnection.ConnectionState.PERMANENTLY_LOGGED_OUT; i++) {
            Thread.sleep(50);
        }
        assertEquals(ServiceConnection.ConnectionState.PERMANENTLY_LOGGED_OUT, service.stateSubject.getValue());
        assertFalse(app.user.isLoggedIn());
    }

    private static void await(List<ServerConnection.ConnectionState> states, ServerConnection.ConnectionState state)
            throws InterruptedException {
        for (int i = 0; i < 400 && !states.contains(state); i++) {
            Thread.sleep(50);
        }
        assertTrue(states + " lack " + state, states.contains(state));
    }
}
