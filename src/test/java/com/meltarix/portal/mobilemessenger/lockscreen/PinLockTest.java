/*
 * Drives the PIN lock end to end through Robolectric activity controllers. The @Before method
 * starts the main activity, enables the lock from the settings screen and sets the PIN 1234 on the
 * lock screen. Each test then sends the main activity to the background, lets a measured amount of
 * looper time pass and brings it back. Started activities are only recorded by Robolectric, so
 * each test builds the lock screen from the recorded intent itself and hands its result back with
 * receiveResult.
 */
package com.meltarix.portal.mobilemessenger.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandalonePreferencesActivity;
import com.meltarix.portal.mobilemessenger.ui.pinlock.DebugPreferencesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The PIN lock of the started app: set in the settings, asked for by the lock screen when the app
 * comes back. The app's clock is instrumented, so that it reads the time the looper is moved by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class, instrumentedPackages = "com.meltarix.portal.mobilemessenger.library.avatar.RealClock")
public class PinLockTest {
    private ActivityController<StandaloneMainActivity> main;

    /**
     * Order matters: the main activity exists before the lock is switched on, so later stop and
     * restart calls are the app's first return from the background with the lock enabled.
     */
    @Before
    public void setPinInSettings() {
        main = Robolectric.buildActivity(StandaloneMainActivity.class).setup();
        StandalonePreferencesActivity settings = Robolectric.buildActivity(StandalonePreferencesActivity.class).setup().get();
        // Runs the queued main-looper work without moving the clock, so the preference fragment is
        // attached before it is looked up by tag.
        idle(Duration.ZERO);
        PreferenceFragmentCompat debug = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(DebugPreferencesFragment.PREFERENCES_TAG);
        debug.findPreference(settings.getString(R.string.preferences_pin_lock)).performClick();
        idle(Duration.ZERO);
        PreferenceFragmentCompat pinSettings = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("PinLockPreferenceFragment");
        pinSettings.findPreference(settings.getString(R.string.preference_pin_enabled)).performClick();

        // The enable switch only records a start-for-result of the lock screen, and the extra
        // shows that it was asked to set a first PIN rather than check one.
        Intent setPin = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(setPin.getBooleanExtra("EXTRA_REQUEST_FIRST_PIN", false));
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, setPin).setup().get();
        // The PIN is typed twice, once to enter it and once to confirm it, and only then does the
        // lock screen finish with RESULT_OK.
        type(lockScreen, "1234");
        type(lockScreen, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        // Robolectric does not route the result back by itself, so it is delivered to the settings
        // screen by hand to complete enabling the lock.
        shadowOf(settings).receiveResult(setPin, Activity.RESULT_OK, null);
        idle(Duration.ZERO);
    }

    @Test
    public void afterTheLockTimeTheLockScreenRefusesAWrongPinAndTheRightOneUnlocks() {
        main.pause().stop();
        // Thirty-one seconds of looper time go by while the app is stopped, which the test expects
        // to exceed the lock time.
        idle(Duration.ofSeconds(31));
        main.restart().resume();
        idle(Duration.ZERO);

        // The restarted main activity asks for the lock screen by starting it for a result, and
        // the test builds it from that recorded intent.
        Intent unlock = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LockScreenActivity.class.getName(), unlock.getComponent().getClassName());
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class, unlock).setup().get();
        type(lockScreen, "9999");
        assertFalse(lockScreen.isFinishing());
        assertEquals(lockScreen.getString(R.string.msg_pinlock_pin_incorrect),
                ((TextView) lockScreen.findViewById(R.id.pincode_error_message)).getText().toString());
        // Lets a second of looper and clock time pass after the refused PIN, so work queued by the
        // refusal runs before the right PIN is typed.
        idle(Duration.ofSeconds(1));
        type(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());

        // Handing RESULT_OK back to the main activity is what clears the locked flag in the
        // settings and keeps the activity open.
        shadowOf(main.get()).receiveResult(unlock, Activity.RESULT_OK, null);
        assertFalse(((AppComponentHolder) RuntimeEnvironment.getApplication()).getAppComponent().getSettings().isLocked());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void comingBackWithinTheLockTimeAsksForNothingAndLeavingTheLockScreenClosesTheApp() {
        main.pause().stop();
        // After 29 seconds no lock screen is started, while the next stop of 30 seconds below does
        // start one, which brackets the lock time these tests rely on.
        idle(Duration.ofSeconds(29));
        main.restart().resume();
        idle(Duration.ZERO);
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        main.pause().stop();
        idle(Duration.ofSeconds(30));
        main.restart().resume();
        idle(Duration.ZERO);
        Intent unlock = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // A cancelled lock screen, as when the user leaves it, makes the main activity finish,
        // closing the app.
        shadowOf(main.get()).receiveResult(unlock, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
    }

    /**
     * Setting the hidden input's whole text stands in for typing, and the lock screen reacts to
     * that text change.
     */
    private static void type(Activity lockScreen, String pin) {
        ((EditText) lockScreen.findViewById(R.id.txtHiddenInput)).setText(pin);
    }

    /**
     * idleFor runs every task due within the given time and advances the looper's clock, so the
     * time-dependent lock logic sees exactly this much time pass.
     */
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
