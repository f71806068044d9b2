/*
 * Covers the first start of a logged-out app: the welcome screen, registration through phone
 * number and SMS code, and two details of the registration screens. The tests drive real
 * activities and fragments under Robolectric, idling the main looper and polling until the
 * expected fragment fills the shared fragment container, since the server calls finish off the
 * main thread. Started activities are only recorded, so the test builds the next activity from the
 * recorded intent.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import static com.meltarix.portal.mobilemessenger.StartedAppRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.gateway.registration.VerificationCodeFetcher;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PhoneNumberFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationAppExplanationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class AppStartTest {
    /**
     * Built with false, unlike the other tests' rules; the first test here expects the launcher to
     * find the app logged out.
     */
    @Rule
    public final StartedAppRule app = new StartedAppRule(false);

    /**
     * Logged out, the launcher activity shows the welcome screen; its register button leads through
     * the phone number and the code the server sent to it to a logged-in account.
     */
    @Test
    public void launcherActivityOpensTheWelcomeScreenWhenLoggedOutWhichLeadsThroughTheRegistration() throws Exception {
        // Setting up the launcher activity is also what initialises the messenger library, which
        // the test checks right after idling.
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        // Idling commits the pending fragment transaction, so the welcome fragment is in the
        // container when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MessengerLibrary.INSTANCE.isInitialized());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);

        // its register button opens the registration, which asks for the phone number
        shown.getView().findViewById(AppResources.Id.messenger_module_register).performClick();
        // The registration activity's class is taken from the recorded intent and loaded by name,
        // so the test follows whichever activity the button targets.
        Intent registration = shadowOf(activity).getNextStartedActivity();
        FragmentActivity next = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(registration.getComponent().getClassName()).asSubclass(Activity.class), registration)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment phone = next.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
        assertTrue(String.valueOf(phone), phone instanceof PhoneNumberFragment);

        // the number, in the region Robolectric's locale gives (+1)
        ((EditText) phone.getView().findViewById(R.id.editPhone)).setText("2015550123");
        // The continue button is a compound view; the click goes to its inner progress button,
        // which is the one that sends the number.
        phone.getView().findViewById(R.id.btnContinue).findViewById(R.id.progress_button).performClick();
        // Requesting the code goes to the server, so the test waits until the code fragment
        // replaces the phone fragment.
        Fragment code = await(next, RegistrationVerificationCodeFragment.class);

        // the code, as the stand-in's SMS shows it
        String sent = new VerificationCodeFetcher().fetchVerificationCode("+12015550123").toBlocking().last();
        ((EditText) code.getView().findViewById(R.id.editVerificationCode)).setText(sent);
        // A correct code logs the user in and moves the container on to the app explanation
        // fragment.
        code.getView().findViewById(R.id.btnDone).findViewById(R.id.progress_button).performClick();
        await(next, RegistrationAppExplanationFragment.class);
        assertTrue(app.user.isLoggedIn());
    }

    /** The code screen still offers to resend the code once its countdown ends, after the screen was paused and resumed during it. */
    @Test
    public void theCodeScreenOffersToResendTheCodeAfterItsCountdownAlsoWhenPausedMeanwhile() throws Exception {
        // Builds the registration activity directly; the controller is kept so the activity can be
        // paused and resumed during the countdown.
        ActivityController<LibRegistrationActivity> registration = Robolectric.buildActivity(LibRegistrationActivity.class).setup();
        Fragment phone = await(registration.get(), PhoneNumberFragment.class);
        ((EditText) phone.getView().findViewById(R.id.editPhone)).setText("2015550123");
        phone.getView().findViewById(R.id.btnContinue).findViewById(R.id.progress_button).performClick();
        Fragment code = await(registration.get(), RegistrationVerificationCodeFragment.class);

        // Pausing for two seconds in the middle of the countdown checks that its end is still
        // noticed after the resume.
        registration.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        registration.resume();
        // Sixty-one more seconds of looper time are expected to be past the countdown, after which
        // the resend link must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, code.getView().findViewById(R.id.verification_code_resend).getVisibility());
    }

    /** The country picker covers the phone number screen while it is open: its own background, taking the taps. */
    @Test
    public void theCountryPickerCoversThePhoneNumberScreen() throws Exception {
        LibRegistrationActivity registration = Robolectric.buildActivity(LibRegistrationActivity.class).setup().get();
        registration.findViewById(R.id.phoneCountry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = registration.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER_FRAGMENT_TAG").getView();
        assertTrue(picker.isShown());
        // An opaque background and a clickable root together keep the phone number screen from
        // showing through or receiving taps.
        assertEquals(PixelFormat.OPAQUE, picker.getBackground().getOpacity());
        assertTrue(picker.isClickable());
    }

    /**
     * Polls with the rule's until helper until the container holds a fragment of the expected
     * class, then looks that fragment up once more to return it.
     */
    private static Fragment await(FragmentActivity activity, Class<? extends Fragment> expected) throws InterruptedException {
        until(() -> expected.isInstance(activity.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer)));
        return activity.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
    }
}
