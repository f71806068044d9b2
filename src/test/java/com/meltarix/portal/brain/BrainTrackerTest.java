package com.meltarix.portal.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored events sent by the scheduled sender job to a collector on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BrainTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private HttpServer collector;
    private int status = 200;
    private BrainTracker tracker;

    @Before
    public void start() throws Exception {
        collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/wa/t.gif", exchange -> {
            received.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        collector.start();
        BrainDatabase database = BrainDatabase.getInstance(app, false);
        // the database is a process-wide singleton: start each test without earlier events
        database.recreateTable(database.getWritableDatabase());
        database.maxUrlLength = 550;
        String base = "http://127.0.0.1:" + collector.getAddress().getPort() + "/wa/t.gif?b=mmsa";
        database.urlCreator = timestamp -> base + "&t=" + timestamp;
        tracker = new BrainTracker(database, JobManager.create(app), false);
    }

    @After
    public void stop() {
        collector.stop(0);
    }

    private void store(BrainEvent event) {
        StoredEvent stored = StoredEvent.fromEvent(event);
        ContentValues values = new ContentValues();
        values.put("url_segment", stored.urlSegment);
        values.put("url_segment_length", stored.urlSegment.length());
        values.put("timestamp", stored.timestamp);
        tracker.database.getWritableDatabase().insertOrThrow("BrainEvent", null, values);
    }

    /** Flushes, then runs the scheduled request the way android-job's job service does. */
    private Job.Result flushAndRun() {
        tracker.flush();
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("BrainURLSender").iterator().next();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void sendsStoredEventsAndDropsThem() {
        store(BrainEvent.create("chat.send").addParam("kind", "text message"));
        assertEquals(Job.Result.SUCCESS, flushAndRun());
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("?n=chat.send&kind=text+message&p=0"));
        assertEquals(0, tracker.database.getTotalUrlLength());
    }

    @Test
    public void keepsEventsWhenTheCollectorFails() {
        status = 500;
        store(BrainEvent.create("chat.send"));
        assertEquals(Job.Result.RESCHEDULE, flushAndRun());
        assertTrue(tracker.database.getTotalUrlLength() > 0);
    }
}
