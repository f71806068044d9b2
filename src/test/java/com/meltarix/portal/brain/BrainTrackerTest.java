/*
 * Checks the tracking path end to end under Robolectric. Events go through the app's BrainTracker
 * wrapper into the shared BrainDatabase, and the BrainURLSender job sends the stored URLs to an
 * HTTP collector on loopback. start rebuilds the database contents, URL creation, job manager and
 * both trackers for each test and points the sender at the collector, and stop undoes the global
 * settings. flushAndRun runs the scheduled job on the test thread and returns its result. The
 * tests then check what the collector received, how much stays stored, and when the sender gets
 * scheduled.
 */
package com.meltarix.portal.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingUrlProvider;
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

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The app's tracker stores events unless tracking is off; the scheduled sender job sends them to a
 * collector on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrainTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request URIs the collector has received, in order of arrival; status is the HTTP code it
     * answers with, which a test may change before anything is sent.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer collector;
    private int status = 200;
    private BrainTracker tracker;
    private UserPreferences settings;
    private com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker appTracker;

    @Before
    public void start() throws Exception {
        // the tracker stores on the io scheduler: store on the calling thread instead
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Port 0 lets the system choose a free port, which the brain.url property below reads back
        // from the server's address.
        collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/wa/t.gif", exchange -> {
            received.add(exchange.getRequestURI().toString());
            // A response length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        collector.start();
        BrainDatabase database = BrainDatabase.getInstance(app, false);
        // the database is a process-wide singleton: start each test without earlier events
        database.recreateTable(database.getWritableDatabase());
        // Limit on the total length of stored URLs; a single event stays below it, since the
        // scheduling test finds no job after its first event.
        database.maxUrlLength = 550;
        System.setProperty("brain.url", "http://127.0.0.1:" + collector.getAddress().getPort() + "/wa/t.gif");
        settings = new UserPreferences(app, PreferenceManager.getDefaultSharedPreferences(app), new AppInfo(app));
        database.urlCreator = new TrackingUrlProvider(app, settings, new TrackingInfo(app));
        // a JobManager, its job creators and trackers left by an earlier test's app would keep that app's context and job database
        StartedApplication.startJobsAfresh();
        // The JobManager is created for this test's app, after startJobsAfresh has dropped
        // whatever an earlier test left behind.
        tracker = new BrainTracker(database, JobManager.create(app), false);
        appTracker = new com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker(tracker, settings);
    }

    @After
    public void stop() {
        collector.stop(0);
        System.clearProperty("brain.url");
        // Restores the default io scheduler so later tests do not run on the immediate one.
        RxJavaHooks.reset();
    }

    /** Flushes, then runs the scheduled request the way android-job's job service does. */
    private Job.Result flushAndRun() {
        tracker.flush();
        // iterator().next() throws NoSuchElementException when flush has scheduled no sender.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("BrainURLSender").iterator().next();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
        // Runs the pending request on this thread and returns the job's result, so the test sees
        // SUCCESS or RESCHEDULE at once.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void sendsStoredEventsAndDropsThem() {
        appTracker.trackEventWithAttributes("chat", "send", "kind", "text message");
        assertEquals(Job.Result.SUCCESS, flushAndRun());
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("/wa/t.gif?_f=b1&"));
        // One event gives one request: its query begins with _f=b1 and carries the event as
        // n=category.action, then the attribute with its space encoded as +, then p=0.
        assertTrue(received.get(0), received.get(0).contains("?n=chat.send&kind=text+message&p=0"));
        // After a successful send, no stored URL length is left.
        assertEquals(0, tracker.database.getTotalUrlLength());
    }

    @Test
    public void storesNothingWithTrackingOff() {
        // as the preference screen's switch writes it
        settings.preferences.edit().putBoolean("KEY_BRAIN_TRACKING_ENABLED", false).commit();
        // With the preference false, the event is not stored at all.
        appTracker.trackEvent("chat", "send");
        assertEquals(0, tracker.database.getTotalUrlLength());
    }

    @Test
    public void storesUntilTheLimitThenSchedulesTheSender() {
        try {
            // Attributes after the action come in name and value pairs; an odd count of three is
            // refused with IllegalArgumentException, and nothing is stored.
            appTracker.trackEventWithAttributes("chat", "send", "kind", "text", "odd");
            fail("an odd count of further attributes is refused");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, tracker.database.getTotalUrlLength());

        appTracker.trackEvent("chat", "send");
        assertTrue(JobManager.instance().getAllJobRequestsForTag("BrainURLSender").isEmpty());
        // Sets the limit to twice the first event's length L, so a second URL as long as the first
        // brings the total to 2L and schedules exactly one sender.
        tracker.database.maxUrlLength = 2 * tracker.database.getTotalUrlLength();
        appTracker.trackEvent("chat", "send");
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("BrainURLSender").size());
        // a further event past the limit replaces the pending sender, which sends all stored ones
        appTracker.trackEvent("chat", "send");
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("BrainURLSender").size());
    }

    @Test
    public void keepsEventsWhenTheCollectorFails() {
        // With a 500 answer the job returns RESCHEDULE and the stored events stay for the next
        // run.
        status = 500;
        appTracker.trackEvent("chat", "send");
        assertEquals(Job.Result.RESCHEDULE, flushAndRun());
        assertTrue(tracker.database.getTotalUrlLength() > 0);
    }
}
