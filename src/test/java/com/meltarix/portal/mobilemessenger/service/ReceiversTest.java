package com.meltarix.portal.mobilemessenger.service;

import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.lastMessage;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.push;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.showing;
import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.single;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRescheduleService;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.receiver.TimeZoneChangedBroadcastReceiver;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.xmpp.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** The boot and time-zone broadcasts, sent to the started app as the system sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class ReceiversTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void afterBootTheJobsAreScheduledAgainAndTheChatNotificationIsBack() throws Exception {
        Device alice = new Device(app.standIn, "+4915110000003");
        app.standIn.online(alice);
        alice.awaitPublicKey(app.jid);
        push(app, alice, "before the reboot");
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        showing(notifications, "before the reboot");
        JobScheduler platform = (JobScheduler) app.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // what the start scheduled, as android-job keeps it (its platform jobs may have gone to a
        // job scheduler of an earlier test's application, whose threads can outlive it in this JVM)
        Set<Integer> scheduled = new HashSet<>();
        JobManager.instance().getAllJobRequests().forEach(request -> scheduled.add(request.getJobId()));
        assertTrue(scheduled.contains(JobManager.instance().getAllJobRequestsForTag("PushTokenRenewerTask").iterator().next().getJobId()));

        // the reboot: the notifications and the platform's jobs are gone, the process is new
        notifications.cancelAll();
        platform.cancelAll();
        StartedApplication.startJobsAfresh();
        app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // the work that android-job's boot receiver enqueued, as the platform runs it
        Method work = JobRescheduleService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(JobRescheduleService.class).create().get(), new Intent());

        // a one-off job that ran and ended meanwhile is owed no new schedule
        Set<Integer> pending = new HashSet<>();
        JobManager.instance().getAllJobRequests().forEach(request -> pending.add(request.getJobId()));
        scheduled.retainAll(pending);
        assertTrue(scheduled.contains(JobManager.instance().getAllJobRequestsForTag("PushTokenRenewerTask").iterator().next().getJobId()));
        assertTrue(jobIds(platform).containsAll(scheduled));
        assertEquals("before the reboot", lastMessage(single(notifications)).getText().toString());
    }

    @Test
    public void aTimeZoneChangeSetsTheProfilesTimeZoneOnTheServer() throws Exception {
        app.connected();
        TimeZoneChangedBroadcastReceiver receiver = new TimeZoneChangedBroadcastReceiver();
        app.component.inject(receiver);
        // the settings screen's time-zone switch turned on
        receiver.timeZoneUpdater.getProfile(true).toBlocking().value();
        TimeZone before = TimeZone.getDefault();
        try {
            String zone = moveToAnotherTimeZone();
            String offset = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(new Date());
            await(() -> offset.equals(app.server.timeZone(app.jid)) ? offset : null);
            assertEquals(zone, app.user.getUserTimezoneId());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** With the time zone not shared, a change asks on the chat list; the dialog's confirmation shares it. */
    @Test
    public void aTimeZoneChangeWhileItIsNotSharedAsksOnTheChatListWhoseConfirmationSharesIt() throws Exception {
        app.connected();
        TimeZone before = TimeZone.getDefault();
        try {
            moveToAnotherTimeZone();
            await(() -> app.user.preferences.getBoolean("SHOW_TIME_ZONE_DIALOG", false) ? true : null);

            StandaloneMainActivity main = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
            DialogFragment dialog = await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("time_zone_dialog");
            });
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String offset = new SimpleDateFormat("ZZZZ", Locale.getDefault()).format(new Date());
            await(() -> offset.equals(app.server.timeZone(app.jid)) ? offset : null);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /**
     * Sets a default time zone of another offset, one whose offset today is not the one it had in
     * 1970, and broadcasts the change as the system does; its id.
     */
    private String moveToAnotherTimeZone() {
        String zone = TimeZone.getDefault().getRawOffset() == 28_800_000 ? "Asia/Kathmandu" : "Asia/Singapore";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        app.context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(app.context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return zone;
    }

    private static Set<Integer> jobIds(JobScheduler platform) {
        Set<Integer> ids = new HashSet<>();
        for (JobInfo job : platform.getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }
}
