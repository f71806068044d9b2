package com.meltarix.portal.mobilemessenger.library.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.meltarix.portal.mobilemessenger.StartedAppRule;
import com.meltarix.portal.mobilemessenger.StartedApplication;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WebViewFragment;
import com.meltarix.portal.mobilemessenger.ui.activities.StandalonePreferencesActivity;
import com.meltarix.portal.mobilemessenger.ui.pinlock.DebugPreferencesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApplication.class)
public class AboutScreenTest {
    @Rule
    public final StartedAppRule app = new StartedAppRule();

    /** The settings' about entry opens the about screen, whose licences and encryption pages show pages the app carries. */
    @Test
    public void theAboutScreensPagesShowTheAppsOwnPages() throws Exception {
        StandalonePreferencesActivity settings = Robolectric.buildActivity(StandalonePreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(DebugPreferencesFragment.PREFERENCES_TAG);
        // The preference is found by the key string resource. Robolectric records the intent the
        // click starts instead of opening the activity.
        preferences.findPreference(settings.getString(R.string.preference_about)).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        LibAboutActivity screen = Robolectric.buildActivity(LibAboutActivity.class, about).setup().get();

        for (int page : new int[] {R.id.licences, R.id.encryption_info}) {
            NavigationView menu = screen.findViewById(R.id.navigation_view);
            // performIdentifierAction returns true only when the navigation menu handled the item.
            assertTrue(menu.getMenu().performIdentifierAction(page, 0));
            shadowOf(Looper.getMainLooper()).idle();
            WebView view = (WebView) screen.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG).getView();
            String url = shadowOf(view).getLastLoadedUrl();
            assertTrue(url, url.startsWith("file:///android_asset/"));
            // Dropping the URL prefix leaves the asset path. A first read other than -1 shows the
            // asset holds at least one byte.
            try (InputStream shown = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
                assertTrue(shown.read() != -1);
            }
            // Popping at once, rather than later, keeps the next iteration from finding this
            // page's fragment under the same tag.
            screen.getSupportFragmentManager().popBackStackImmediate();
        }
        assertEquals(0, screen.getSupportFragmentManager().getBackStackEntryCount());
    }
}
