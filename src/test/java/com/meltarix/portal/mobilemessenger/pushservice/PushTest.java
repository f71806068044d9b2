/*
 * Exercises the push path as Firebase would drive it: a data message handed to the app's messaging
 * service, and the token refresh callback. Background work is checked by running the android-job
 * jobs by tag with a shared helper and expecting SUCCESS, then reading what the test server
 * stored. The settings' receive-notifications switch and its stored preference are checked to turn
 * Firebase auto-init off instead of uploading a token. Each test restores auto-init, because
 * FirebaseMessaging's state is reached through a static instance.
 */
package com.meltarix.portal.mobilemessenger.pushservice;

import static com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationTest.await;
import static com.meltarix.portal.mobilemessenger.library.service.ScheduledJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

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
import com.meltarix.portal.mobilemessenger.ui.activities.StandalonePreferencesActivity;
import com.meltarix.portal.mobilemessenger.ui.pinlock.DebugPreferencesFragment;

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
    /**
     * Starts the app and the test server for each test, and supplies the context, component,
     * server and user jid that the tests read.
     */
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    @Test
    public void aNewContactPushStoresTheContactAndAnnouncesIt() throws Exception {
        // Registers the new contact on the server first, and the first element of the result is
        // the id the push announces.
        String bob = app.standIn.register("+4915110000002")[0];
        // The fragment is never shown; it is only injected so the test can read the profile store
        // the app writes to.
        SimplifiedChatsFragment screen = new SimplifiedChatsFragment();
        app.component.inject(screen);
        NotificationManager notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The data map is what the messaging service parses, so its keys must match the ones the
        // service reads for a new-contact announcement.
        Robolectric.buildService(AppFCMMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage("server", Map.of("announceJuId", bob, "announcePhone", "+4915110000002")));

        // The push is handled asynchronously, so both the stored contact and the notification are
        // polled until the lambda yields a non-null value.
        UserDetails stored = await(() -> screen.profileStore.findUserDetails(bob));
        assertEquals("+4915110000002", stored.getPhoneNumber());
        Notification announced = await(() -> {
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            return all.isEmpty() ? null : all.get(0);
        });
        // The announcement's text is the stored phone number followed by the fixed wording.
        assertEquals("+4915110000002 is now on Messenger", announced.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firebasesTokenIsRegisteredWithTheServerAndTheRenewalJobRegistersANewOne() throws Exception {
        FirebaseInstanceId firebase = FirebaseInstanceId.getInstance();
        // The refresh callback only schedules the upload, which is why the push-upload job is run
        // explicitly before the server's stored token is compared.
        Robolectric.buildService(AppInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(Job.Result.SUCCESS, run("push-upload"));
        assertEquals(firebase.getToken(), app.server.pushToken(app.jid));

        firebase.deleteInstanceId(); // the next token differs
        // scheduled by the app's start
        assertEquals(Job.Result.SUCCESS, run("PushTokenRenewerTask"));
        // The renewal job leads to another push-upload, and after running it the server holds the
        // token Firebase now returns, which differs from the deleted one.
        assertEquals(Job.Result.SUCCESS, run("push-upload"));
        assertEquals(firebase.getToken(), app.server.pushToken(app.jid));
    }

    /** The settings' "Receive notifications" switch asks before it goes off; the dialog's "Disable" drops the push id. */
    @Test
    public void switchingReceivingNotificationsOffInTheSettingsAsksAndItsDisableDropsThePushId() throws Exception {
        StandalonePreferencesActivity settings = Robolectric.buildActivity(StandalonePreferencesActivity.class).setup().get();
        // Idling lets the settings activity attach its preference fragment before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        SwitchPreferenceCompat receive = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(DebugPreferencesFragment.PREFERENCES_TAG))
                .findPreference(settings.getString(R.string.preference_disable_receiving_notification));
        receive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receive.isChecked()); // until the dialog is answered

        // The confirmation dialog is found by its tag, and its negative button is the one that
        // disables receiving and drops the push id.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("delete_data_confirmation");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receive.isChecked());
        // Auto-init is switched off asynchronously, so it is polled; the finally block turns it
        // back on even when the wait fails, leaving later tests unaffected.
        try {
            await(() -> FirebaseMessaging.getInstance().isAutoInitEnabled() ? null : true);
        } finally {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
    }

    @Test
    public void withReceivingNotificationsSwitchedOffTheRenewalJobDropsTheIdInsteadOfRegistering() throws Exception {
        // as the settings screen stores its "Receive notifications" switch
        PreferenceManager.getDefaultSharedPreferences(app.context).edit()
                .putBoolean(app.context.getString(R.string.preference_disable_receiving_notification), false).commit();
        try {
            // With receiving off, the renewal job still reports SUCCESS but disables auto-init and
            // leaves no push-upload request scheduled.
            assertEquals(Job.Result.SUCCESS, run("PushTokenRenewerTask"));
            await(() -> FirebaseMessaging.getInstance().isAutoInitEnabled() ? null : true);
            assertTrue(JobManager.instance().getAllJobRequestsForTag("push-upload").isEmpty());
        } finally {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
    }
}
