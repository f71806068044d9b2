package com.meltarix.portal.mobilemessenger.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmppConnectionManager2Test {
    private StandInClients clients;
    private String domain;
    private int port;

    @Before
    public void startServer() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        domain = resources.getString(R.string.server_domain);
        port = resources.getInteger(R.integer.server_port);
        clients = new StandInClients(domain);
    }

    @After
    public void stopServer() {
        clients.stop();
    }

    @Test
    public void logsInWithItsTokenAndAWrongTokenIsAnInvalidToken() throws Exception {
        String[] alice = clients.register("+491510000001");
        XmppConnectionManager2 manager = clients.newManager();
        assertNull(clients.login(manager, domain, port, alice[0], alice[1]));
        assertEquals(ConnectionState.ONLINE, manager.getRepository());
        manager.connect();

        XmppConnectionManager2 refused = clients.newManager();
        assertEquals(LoginErrorType.LOGIN_ERROR_INVALID_TOKEN, clients.login(refused, domain, port, alice[0], "wrong"));
        assertEquals(ConnectionState.OFFLINE, refused.getRepository());
    }
}
