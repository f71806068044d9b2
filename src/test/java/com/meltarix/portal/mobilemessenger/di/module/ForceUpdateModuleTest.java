/*
 * Checks the force update manager built by ForceUpdateModule against a JDK HttpServer on loopback,
 * which answers with the config field as body and the status field as response code. serveConfig
 * must run first, because it points the forceupdate.url system property at the server's free port;
 * stop shuts the server down and clears that property. Each test fills config, calls check() on a
 * freshly provided manager and reads Robolectric's record of started activities: a
 * ForceUpdateActivity intent means a prompt, and null means none. The soft tests check twice, so a
 * dismissal must outlive the manager instance that showed it.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltarix.forceupdate.lib.R;
import com.meltarix.portal.android.lib.forceupdate.ForceUpdateActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The force update check as the app builds it, against an update config served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateModuleTest {
    private HttpServer server;
    private String config;
    /**
     * Stays 200 except during the failed-download test, which sets 500 for one check and then
     * restores it.
     */
    private int status = 200;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveConfig() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updates/forceupdate.json", exchange -> {
            // The handler reads config and status on each request, so a test can change them
            // between checks without restarting the server; the length sent is the UTF-8 byte
            // count the body is written with.
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("forceupdate.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/forceupdate.json");
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("forceupdate.url");
    }

    private Intent check(String type) {
        // The first entry carries different text, so the "Please update" assertion in the hard
        // test shows that the second entry, which holds the given type, is the one matched.
        config = "[{\"minVersion\":100,\"maxVersion\":100000000,\"details\":{\"type\":\"soft\",\"title\":\"Old\",\"text\":\"Not this one\"}},"
                + "{\"minVersion\":200000000,\"maxVersion\":300000000,\"details\":{\"type\":\"" + type + "\",\"title\":\"New version\",\"text\":\"Please update\"}}]";
        // The started activity is read right after check() returns, so the launch must have
        // happened by then.
        ForceUpdateModule.provideForceUpdateManager(app).check();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void hardUpdateLeavesNoWayPast() {
        Intent intent = check("HARD");
        assertEquals(ForceUpdateActivity.class.getName(), intent.getComponent().getClassName());
        ForceUpdateActivity activity = Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
        assertEquals("Please update", ((TextView) activity.findViewById(R.id.updateText)).getText().toString());
        // A hard update hides both ways out, and a back press does not finish the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLater).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void softUpdateCanBeDismissedForGood() {
        Intent intent = check("SOFT");
        ForceUpdateActivity activity = Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
        activity.findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
        // With the same config again, a cancelled soft prompt is not started a second time.
        assertNull(check("SOFT"));
    }

    /** A dismissed soft update stays dismissed when a config download fails in between. */
    @Test
    public void softUpdateStaysDismissedPastAFailedDownload() {
        Intent intent = check("SOFT");
        Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get().findViewById(R.id.buttonCancel).performClick();
        status = 500;
        ForceUpdateModule.provideForceUpdateManager(app).check();
        // Status goes back to 200 before the last check, so its null result comes from the
        // dismissal and not from another failed download.
        status = 200;
        assertNull(check("SOFT"));
    }

    @Test
    public void unreadableConfigChangesNothing() {
        config = "<html>not a config</html>";
        ForceUpdateModule.provideForceUpdateManager(app).check();
        // The body is markup rather than JSON; no activity starts, and check() does not throw.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
