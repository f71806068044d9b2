/*
 * Extends the library's main preference screen with a pin lock entry and a crash-tracking switch.
 * It also adds debug actions that crash the app or reset or force the crash-tracking opt-in
 * prompt. Clicks and changes come back to this fragment as the listener, and anything it does not
 * handle goes to the superclass.
 */
package com.meltarix.portal.mobilemessenger.ui.pinlock;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;

public class DebugPreferencesFragment extends MainPreferenceFragment {
    /**
     * TAG for identifying the Fragment within a FragmentManager. Use it like a layout id to find the fragment.
     */
    public static final String PREFERENCES_TAG = "a";
    /**
     * Opt-in counters; set in onCreate and edited by the reset and force actions.
     */
    private CrashTrackingPreferences optInStore;

    public static DebugPreferencesFragment newInstance2() {
        return new DebugPreferencesFragment();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserPreferences userPreferences = MessengerLibrary.INSTANCE.getComponent().userPreferences();
        optInStore = MessengerLibrary.INSTANCE.getComponent().crashTrackingPreferences();

        // The entries are added to privacyCategory at runtime and wired to this fragment, so both
        // listener overrides below receive their events.
        this.privacyCategory.addPreference(this.pinLockPreference);
        this.pinLockPreference.setOnPreferenceClickListener(this);

        this.privacyCategory.addPreference(this.crashTrackingSwitch);
        this.crashTrackingSwitch.setOnPreferenceChangeListener(this);
        // The switch's initial state comes from UserPreferences.
        this.crashTrackingSwitch.setChecked(userPreferences.isCrashTrackingEnabled());

    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object objectValue) {
        if (preference == this.crashTrackingSwitch) {
            final Boolean enabled = (Boolean) objectValue;

            // The presenter stores the new value, and returning true lets the switch show it.
            this.presenter.setCrashTrackingEnabled(enabled);
            return true;
        }

        return super.onPreferenceChange(preference, objectValue);
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        // The superclass sees every click first; only clicks it leaves unhandled reach the checks
        // below.
        if (super.onPreferenceClick(preference)) {
            return true;
        }

        if (preference == this.pinLockPreference) {
            // When the fragment is detached, a pin lock click falls through to return false.
            if (isAdded()) {
                final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                final PinLockPreferenceFragment fragment = new PinLockPreferenceFragment();

                transaction.setCustomAnimations(R.anim.activity_open, R.anim.do_nothing, R.anim.do_nothing, R.anim.activity_close);
                transaction.replace(R.id.fragmentContainer, fragment, "PinLockPreferenceFragment");
                // The back stack entry makes Back return to this screen.
                transaction.addToBackStack(null);

                transaction.commit();

                return true;
            }
        } else if (preference == this.crashAppPreference) {
            // Not caught here, so tapping this entry ends the app with an uncaught exception on
            // the main thread.
            throw new ResetCrashException();
        } else if (preference == this.resetOptinPreference) {
            optInStore.resetAppStarts();
            // App starts, display count and the stored choice are all cleared, so the opt-in state
            // starts over from zero.
            optInStore.preferences.edit().putInt("dialog_display_count", 0).apply();
            optInStore.resetCrashTrackingChoice();
            if (isAdded()) {
                Toast.makeText(getContext(), "Opt-in data has been reset.", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (preference == this.forceOptinPreference) {
            // Writes 24 straight into the stored app-start count. Per the toast, the prompt then
            // shows on the next start.
            optInStore.preferences.edit().putInt("number_of_app_starts", 24).apply();
            if (isAdded()) {
                Toast.makeText(getContext(), "Opt-in display count has been set to max. The dialog will show up next time.", Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return false;
    }

    /**
     * The private constructor means only the outer class creates it.
     */
    static final class ResetCrashException extends RuntimeException {
        private ResetCrashException() {
        }
    }
}
