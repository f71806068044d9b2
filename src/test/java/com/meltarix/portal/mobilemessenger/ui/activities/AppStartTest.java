package com.meltarix.portal.mobilemessenger.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PhoneNumberFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class AppStartTest {

    @Test
    public void launcherActivityOpensTheWelcomeScreenWhenLoggedOutWhichLeadsToTheRegistration() throws Exception {
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MessengerLibrary.INSTANCE.isInitialized());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);

        // its register button opens the registration, which asks for the phone number
        shown.getView().findViewById(AppResources.Id.messenger_module_register).performClick();
        Intent registration = shadowOf(activity).getNextStartedActivity();
        FragmentActivity next = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(registration.getComponent().getClassName()).asSubclass(Activity.class), registration)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment first = next.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
        assertTrue(String.valueOf(first), first instanceof PhoneNumberFragment);
    }
}
