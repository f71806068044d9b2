package com.meltarix.portal.mobilemessenger.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.xmpp.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token's registration on the app's own connection to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private StandInClients clients;

    @After
    public void stopServer() {
        Thread.interrupted();
        clients.stop();
    }

    @Test
    public void aRegistrationThatFailsForAnUnknownReasonIsNotReportedAsRegistered() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String domain = resources.getString(R.string.server_domain);
        clients = new StandInClients(domain);
        Device alice = new Device(clients, "+491510000051");
        assertNull(clients.login(alice.manager, domain, resources.getInteger(R.integer.server_port),
                alice.jid, alice.token));
        PushManager push = new PushManager(alice.manager.holder.connection);
        assertEquals(PushManager.RegistrationResult.OK, push.register("push-token-1", "messenger"));

        // interrupted while sending or waiting for the reply: neither an XMPP error nor a timeout
        Thread.currentThread().interrupt();
        assertEquals(PushManager.RegistrationResult.OTHER_ERROR, push.register("push-token-2", "messenger"));
    }
}
