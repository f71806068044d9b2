package com.meltarix.portal.mobilemessenger.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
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
    public void launcherActivityOpensTheWelcomeScreenWhenLoggedOut() {
        StandaloneMainActivity activity = Robolectric.buildActivity(StandaloneMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MessengerLibrary.INSTANCE.isInitialized());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);
    }
}
