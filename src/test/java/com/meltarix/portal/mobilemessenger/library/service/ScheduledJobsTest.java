/*
 * Tests the app's background jobs by running android-job's pending request for a tag directly
 * through run, and then checking the returned result and its effects. Those effects include the
 * message store, the cache directory, the push registration in the database and the user's
 * contacts-sync flag. Each test first creates what makes the job get scheduled, such as an unsent
 * message with a connection, a new push token or a package-replaced broadcast. run retries for up
 * to 5 s because a request may not be pending yet when it is first read.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.sending.XmppMessageSender;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The app's scheduled jobs, each run as the platform's job service runs a pending android-job request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ScheduledJobsTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void outboxProcessorSendsWhatWasWrittenOfflineOnceTheAppIsOnline() throws Exception {
        Device other = new Device(app.standIn, "+4915100000003");
        app.standIn.online(other);
        ChatMessageStore store = app.component.getGatewayDataStore();
        XmppMessageSender sender = app.component.getSettingsProvider().get().getService(XmppMessageSender.class);
        // The message is stored before the send, whose error is swallowed. After waiting up to 10
        // s the message is in RETRY state, which is what the outbox job picks up.
        ChatMessage message = sender.createMessage(other.jid, "written offline", ChatMessage.ChatType.USER);
        store.updateMessage(message);
        sender.sendPrivateMessage(message).onErrorComplete().await(10, TimeUnit.SECONDS);
        assertEquals(ChatMessage.State.RETRY, store.findLocal(message.getId()).getState());

        // the connection's start marks the outbox, which has work, for a run; the job, due 3 s
        // on at the earliest, finds the login done (a service asked for during the login is refused)
        app.connected();
        // Waits up to 10 s (200 × 50 ms) for the connection start to schedule the outbox request.
        for (int i = 0; i < 200 && JobManager.instance().getAllJobRequestsForTag("OutboxProcessorTaskService").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(Job.Result.SUCCESS, run("OutboxProcessorTaskService"));
        ChatMessage received = null;
        // Polls up to 10 s for the other device to hold the message, looked up by the sender's jid
        // and the message id.
        for (int i = 0; i < 100 && received == null; i++) {
            Thread.sleep(100);
            received = other.messages.findByKeys(app.jid, message.getMessageId());
        }
        assertEquals("written offline", received.getMessage());
    }

    @Test
    public void realEmotionSyncScheduledAtStartFetchesTheCatalogueAndItsPreviews() throws Exception {
        assertEquals(Job.Result.SUCCESS, run("real-emotion-sync-one-run"));

        String[] previews = new File(app.component.getCompatConfig().getCacheDir(), "RE-Preview").list();
        // Nine preview files are expected in the RE-Preview folder of the cache directory after a
        // successful catalogue sync.
        assertEquals(9, previews.length);
    }

    @Test
    public void realEmotionSyncIsRescheduledWhileTheCatalogueCannotBeFetched() throws Exception {
        // Points the catalogue URL at a path the test expects the server not to serve, so the job
        // asks to be rescheduled.
        System.setProperty("realemotion.url", app.server.getHttpUrl() + "/re/missing.json");

        assertEquals(Job.Result.RESCHEDULE, run("real-emotion-sync-one-run"));
    }

    @Test
    public void pushTokenUploadRegistersANewTokenOnTheServer() throws Exception {
        // The token handed to the push callbacks is what the upload job sends. Afterwards the
        // database marks it as sent and holds it.
        app.component.getPushCallbacks().onMessage("push-token-1");

        assertEquals(Job.Result.SUCCESS, run("push-upload"));
        assertTrue(app.component.getDatabaseHelper().isSentToServer());
        assertEquals("push-token-1", app.component.getDatabaseHelper().getRegistrationId());
    }

    @Test
    public void cleanupAfterAnUpdateAsksForANewContactsSync() throws Exception {
        app.user.setContactsSyncRequired(false);
        // The broadcast is limited to the app's package, and idling the main looper lets its
        // receiver run and schedule the cleanup job.
        app.context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Job.Result.SUCCESS, run("UpdateCleanUpJob"));
        assertTrue(app.user.isContactsSyncRequired());

        // a later update of the same agenda version leaves the contacts alone
        app.user.setContactsSyncRequired(false);
        app.context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The job still succeeds on the second update, but the contacts-sync flag set to false
        // just before must stay false.
        assertEquals(Job.Result.SUCCESS, run("UpdateCleanUpJob"));
        assertFalse(app.user.isContactsSyncRequired());
    }

    /**
     * Runs the pending request of the tag as the platform's job service does. android-job's
     * reschedule service, started with its JobManager, may be rescheduling the request while it is
     * read, so it is read again until it is pending.
     */
    public static Job.Result run(String tag) throws InterruptedException {
        // The job service is created only to act as the context for JobProxy.Common.
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        for (int i = 0; i < 100; i++) {
            // The first pending request's job id picks the request. getPendingRequest returns null
            // while it is not yet pending, and the loop then tries again.
            Set<JobRequest> pending = JobManager.instance().getAllJobRequestsForTag(tag);
            JobProxy.Common common = pending.isEmpty() ? null
                    : new JobProxy.Common(service, new JobCat("test"), pending.iterator().next().getJobId());
            JobRequest request = common == null ? null : common.getPendingRequest(true, true);
            if (request != null) {
                // executeJobRequest runs the job on this thread and returns its result.
                return common.executeJobRequest(request, null);
            }
            Thread.sleep(50);
        }
        // Reached after 100 tries of 50 ms, that is 5 s, with no pending request.
        throw new AssertionError(tag + " is not scheduled");
    }
}
