package com.meltarix.portal.mobilemessenger.pushservice;

import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static com.meltarix.portal.mobilemessenger.library.service.ScheduledJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.SimplifiedChatsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** Pushes (delivered to the app's messaging service as Firebase would) and the push token's registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class PushTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void aNewContactPushStoresTheContactAndAnnouncesIt() throws Exception {
        String bob = app.standIn.register("+4915110000002")[0];
        SimplifiedChatsFragment screen = new SimplifiedChatsFragment();
        app.component.inject(screen);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.buildService(AppFCMMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage("server", Map.of("announceJuId", bob, "announcePhone", "+4915110000002")));

        UserDetails stored = await(() -> screen.profileStore.findUserDetails(bob));
        assertEquals("+4915110000002", stored.getPhoneNumber());
        Notification announced = await(() -> {
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            return all.isEmpty() ? null : all.get(0);
        });
        assertEquals("+4915110000002 is now on Messenger", announced.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firebasesTokenIsRegisteredWithTheServerAndTheRenewalJobRegistersANewOne() throws Exception {
        FirebaseInstanceId firebase = FirebaseInstanceId.getInstance();
        Robolectric.buildService(AppInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(Job.Result.SUCCESS, run("push-upload"));
        assertEquals(firebase.getToken(), app.server.pushToken(app.jid));

        firebase.deleteInstanceId(); // the next token differs
        // scheduled by the app's start
        assertEquals(Job.Result.SUCCESS, run("PushTokenRenewerTask"));
        assertEquals(Job.Result.SUCCESS, run("push-upload"));
        assertEquals(firebase.getToken(), app.server.pushToken(app.jid));
    }

    @Test
    public void withReceivingNotificationsSwitchedOffTheRenewalJobDropsTheIdInsteadOfRegistering() throws Exception {
        // as the settings screen stores its "Receive notifications" switch
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putBoolean(app.context.getString(R.string.preference_disable_receiving_notification), false).commit();
        try {
            assertEquals(Job.Result.SUCCESS, run("PushTokenRenewerTask"));
            await(() -> FirebaseMessaging.getInstance().isAutoInitEnabled() ? null : true);
            assertTrue(JobManager.instance().getAllJobRequestsForTag("push-upload").isEmpty());
        } finally {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
    }
}
