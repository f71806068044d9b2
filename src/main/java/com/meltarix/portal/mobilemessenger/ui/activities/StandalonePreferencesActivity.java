/*
 * Gives the library's preferences screen DebugPreferencesFragment and its tag, so the pin lock and
 * debug entries appear there.
 */
package com.meltarix.portal.mobilemessenger.ui.activities;

import androidx.fragment.app.Fragment;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;
import com.meltarix.portal.mobilemessenger.ui.pinlock.DebugPreferencesFragment;

public class StandalonePreferencesActivity extends LibPreferencesActivity {

    @Override
    public final Fragment createFragment() {
        // Builds a new fragment instance on every call.
        return DebugPreferencesFragment.newInstance2();
    }

    @Override
    public final String getFragmentTag() {
        return DebugPreferencesFragment.PREFERENCES_TAG;
    }
}
