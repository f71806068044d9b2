package com.meltarix.portal.mobilemessenger.xmpp;

import static org.junit.Assert.assertEquals;

import com.meltarix.portal.mobilemessenger.xmpp.push.PushManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push token's registration on the app's own connection to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public final StandInClients clients = new StandInClients();

    @After
    public void clearInterrupt() {
        Thread.interrupted();
    }

    @Test
    public void aRegistrationThatFailsForAnUnknownReasonIsNotReportedAsRegistered() throws Exception {
        Device alice = new Device(clients, "+491510000051");
        clients.online(alice);
        PushManager push = new PushManager(alice.manager.holder.connection);
        assertEquals(PushManager.RegistrationResult.OK, push.register("push-token-1", "messenger"));

        // interrupted while sending or waiting for the reply: neither an XMPP error nor a timeout
        Thread.currentThread().interrupt();
        assertEquals(PushManager.RegistrationResult.OTHER_ERROR, push.register("push-token-2", "messenger"));
    }
}
