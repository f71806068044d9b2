/*
 * A pin lock settings screen with a PIN switch, a set-or-change-PIN entry and a fingerprint
 * switch, all backed by the injected SharedPreferences. Turning the PIN switch on or off starts
 * LockScreenActivity for a result. onActivityResult then commits the outcome to the stored flags
 * and enables or disables the other entries. If the lock screen does not return OK, it flips the
 * switch back instead. The fingerprint switch is looked up and configured in onResume, only on
 * Android M and later with fingerprint hardware. Enabling it without enrolled fingerprints shows a
 * dialog whose positive button opens the system security settings.
 */
package com.meltarix.portal.mobilemessenger.ui.pinlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.di.component.AppComponentHolder;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.InfoDialogFragment;
import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;

import javax.inject.Inject;

public final class PinLockPreferenceFragment extends PreferenceFragmentCompat implements InfoDialogFragment.OnDialogButtonListener {
    /**
     * These request codes tell onActivityResult which lock screen flow has finished.
     */
    private static final int RC_REQUEST_FIRST_PIN = 1;
    private static final int RC_VERIFY_PIN_FOR_DEACTIVATION = 2;
    protected SwitchPreferenceCompat pinEnabledPref;
    protected Preference setPinPref;
    protected SwitchPreferenceCompat fingerprintPref;
    /**
     * Filled in during onCreate. It holds the PIN, the PIN enabled flags and the fingerprint
     * flags.
     */
    @Inject
    public SharedPreferences sharedPreferences;
    /**
     * Set only in onResume on Android M and later, so it is null before that and on older
     * versions.
     */
    FingerprintManagerCompat fingerprintHelper;
    private PinToggleChangeListener pinToggleListener;

    /**
     * The preferences are added in onCreate, after the superclass has set up the preference
     * manager.
     */
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppComponentHolder application = (AppComponentHolder) getActivity().getApplication();
        // Injection must come before the sharedPreferences reads below.
        application.getAppComponent().inject(this);

        addPreferencesFromResource(R.xml.pin_lock_preferences);

        final Preference.OnPreferenceClickListener pinSetClickListener;

        pinSetClickListener = new PinSetClickListener();

        this.pinToggleListener = new PinToggleChangeListener();

        this.pinEnabledPref = (SwitchPreferenceCompat) findPreference(getString(R.string.preference_pin_enabled));
        // The switch starts from the stored value under the preference key, defaulting to off.
        this.pinEnabledPref.setChecked(sharedPreferences.getBoolean(getString(R.string.preference_pin_enabled), false));
        this.pinEnabledPref.setOnPreferenceChangeListener(this.pinToggleListener);

        this.setPinPref = findPreference(getString(R.string.preference_set_pin));
        // The set-PIN entry is usable only while the PIN switch is on.
        this.setPinPref.setEnabled(this.pinEnabledPref.isChecked());
        this.setPinPref.setOnPreferenceClickListener(pinSetClickListener);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Only the top padding is replaced, with margin_xlarge; the other sides keep their
            // current padding.
            final int padding = getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
        }

        // A transparent drawable with zero height removes the lines between preferences.
        setDivider(new ColorDrawable(0));
        setDividerHeight(0);

        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));

    }

    @Override
    public final void onResume() {
        super.onResume();

        // When a PIN is already stored, the entry reads as change PIN instead of its XML title.
        if (hasStoredPin()) {
            this.setPinPref.setTitle(getActivity().getString(R.string.msg_settings_title_change_pin));
            this.setPinPref.setSummary(getActivity().getString(R.string.msg_settings_summary_change_pin));
        }

        // The fingerprint APIs need Android M. Below it, fingerprintPref stays null and
        // updateFingerprintState does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = getContext();
            this.fingerprintHelper = FingerprintManagerCompat.from(context);

            this.fingerprintPref = (SwitchPreferenceCompat) findPreference(getString(R.string.preference_fingerprint_pin_enabled));

            final FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            final boolean hardwareDetected = fingerprintManager != null && fingerprintManager.isHardwareDetected();
            // Without fingerprint hardware the switch is hidden and gets no listener.
            this.fingerprintPref.setVisible(hardwareDetected);

            if (hardwareDetected) {
                this.fingerprintPref.setOnPreferenceChangeListener(this.pinToggleListener);
                if (this.fingerprintHelper.hasEnrolledFingerprints()) {
                    // The fingerprint switch can be used only while the PIN switch is on, and it
                    // shows the stored choice.
                    updateFingerprintState(this.pinEnabledPref.isChecked(), sharedPreferences.getBoolean(getString(R.string.preference_fingerprint_pin_enabled), false));
                } else {
                    // With no enrolled fingerprints the stored flags are cleared, so fingerprints
                    // removed in system settings turn the feature off here too.
                    setFingerprintPinEnabled(false);
                    updateFingerprintState(this.pinEnabledPref.isChecked(), false);
                }
            }
        }

        MessengerUtils.setFragmentTitleRes(this, R.string.msg_settings_title_pin_lock);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_REQUEST_FIRST_PIN) {
            // A new PIN was set. The code marks it enabled, allows changing it, and offers the
            // fingerprint switch unticked.
            if (resultCode == Activity.RESULT_OK) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("STORE_PIN_ENABLED", true);
                editor.apply();
                this.setPinPref.setEnabled(true);

                Analytics.trackEvent("event.settings", "pin.enable");
                updateFingerprintState(true, false);
            } else {
                // The lock screen did not return OK, but the switch had already moved to on. It is
                // reverted, together with the set-PIN and fingerprint entries.
                this.pinEnabledPref.setChecked(false);
                updateFingerprintState(false, false);
                this.setPinPref.setEnabled(false);
            }
        } else if (requestCode == RC_VERIFY_PIN_FOR_DEACTIVATION) {
            if (resultCode == Activity.RESULT_OK) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("STORE_PIN_ENABLED", false);
                // Putting "" and then removing the key leaves no usable PIN either way, so
                // hasStoredPin returns false afterwards.
                editor.putString(getActivity().getString(R.string.shared_pref_stored_pin), "");
                editor.remove(getActivity().getString(R.string.shared_pref_stored_pin));
                editor.apply();
                this.setPinPref.setEnabled(false);

                Analytics.trackEvent("event.settings", "pin.disable");
                // Turning the PIN off also switches fingerprint unlock off and disables its
                // switch.
                setFingerprintPinEnabled(false);
                updateFingerprintState(false, false);
            } else {
                // Verification was not confirmed, so the PIN stays on and the switch is turned
                // back on.
                this.pinEnabledPref.setChecked(true);
            }
        }
    }

    @Override
    public final void onPositive(final int requestCode) {
        // The positive button of the fingerprint setup dialog opens the system security settings;
        // requestCode is not checked.
        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    protected final boolean hasStoredPin() {
        // A missing key and an empty string both count as no PIN.
        return !TextUtils.isEmpty(this.sharedPreferences.getString(getActivity().getString(R.string.shared_pref_stored_pin), ""));
    }

    private void updateFingerprintState(final boolean enabled, final boolean checked) {
        // The first argument controls whether the switch can be used and the second whether it is
        // ticked. Both are skipped while fingerprintPref is null.
        if (this.fingerprintPref != null) {
            this.fingerprintPref.setChecked(checked);
            this.fingerprintPref.setEnabled(enabled);
        }
    }

    final void setFingerprintPinEnabled(final boolean enabled) {
        // The flag is written under two keys, the preference key and "store_fingerprint_enabled",
        // with separate apply calls.
        this.sharedPreferences.edit().putBoolean(getActivity().getString(R.string.preference_fingerprint_pin_enabled), enabled).apply();

        final SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean("store_fingerprint_enabled", enabled);
        editor.apply();
    }

    @Override
    public final void onNegative(final int requestCode) {
    }

    /**
     * Shared by the PIN and fingerprint switches; it dispatches on which preference changed.
     */
    protected final class PinToggleChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final boolean enabled = (Boolean) newValue;

            if (preference == PinLockPreferenceFragment.this.pinEnabledPref) {
                if (PinLockPreferenceFragment.this.isAdded()) {
                    final Intent lockScreenIntent = new Intent(PinLockPreferenceFragment.this.getActivity(), LockScreenActivity.class);
                    // Switching on asks for a first PIN; switching off asks to verify the current
                    // PIN. Each flow reports back through onActivityResult with its own request
                    // code.
                    if (enabled) {
                        lockScreenIntent.putExtra("EXTRA_REQUEST_FIRST_PIN", true);
                        PinLockPreferenceFragment.this.startActivityForResult(lockScreenIntent, RC_REQUEST_FIRST_PIN);
                    } else {
                        lockScreenIntent.putExtra("EXTRA_VERIFY_PIN_FOR_DEACTIVATION", true);
                        PinLockPreferenceFragment.this.startActivityForResult(lockScreenIntent, RC_VERIFY_PIN_FOR_DEACTIVATION);
                    }

                }

                // Returning true lets the switch show the new state before the lock screen
                // answers, and onActivityResult reverts it on failure. It also returns true when
                // detached, with no lock screen started.
                return true;
            } else if (preference == PinLockPreferenceFragment.this.fingerprintPref) {
                if (PinLockPreferenceFragment.this.isAdded()) {
                    if (enabled) {
                        if (!PinLockPreferenceFragment.this.fingerprintHelper.hasEnrolledFingerprints()) {
                            // no fingerprint set up yet: offer to open the security settings instead
                            final DialogFragment infoDialogFragment = InfoDialogFragment.newInstance(PinLockPreferenceFragment.this.getContext(),
                                    R.drawable.ic_fingerprint_info_dialog,
                                    R.string.msg_settings_title_setup_fingerprint, R.string.msg_settings_message_setup_fingerprint,
                                    R.string.msg_settings_settings_setup_fingerprint, R.string.msg_settings_cancel_setup_fingerprint);

                            infoDialogFragment.setTargetFragment(PinLockPreferenceFragment.this, 0);
                            infoDialogFragment.show(PinLockPreferenceFragment.this.getParentFragmentManager(), "FingerprintInfo");

                            // Returning false rejects the change, so the switch stays off while
                            // the dialog shows.
                            return false;
                        }

                        // With enrolled fingerprints the new state is stored right away; no lock
                        // screen is involved.
                        PinLockPreferenceFragment.this.setFingerprintPinEnabled(true);
                    } else {
                        PinLockPreferenceFragment.this.setFingerprintPinEnabled(false);
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    protected final class PinSetClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public final boolean onPreferenceClick(final Preference preference) {
            if (preference == PinLockPreferenceFragment.this.setPinPref) {
                if (PinLockPreferenceFragment.this.isAdded()) {
                    final Intent lockScreenIntent = new Intent(PinLockPreferenceFragment.this.getActivity(), LockScreenActivity.class);
                    // A stored PIN opens the change flow; otherwise the first-PIN flow opens. It
                    // is started without a result, so onActivityResult is not involved, and
                    // onResume updates the title afterwards.
                    if (PinLockPreferenceFragment.this.hasStoredPin()) {
                        lockScreenIntent.putExtra("EXTRA_CHANGE_PIN", true);
                    } else {
                        lockScreenIntent.putExtra("EXTRA_REQUEST_FIRST_PIN", true);
                    }
                    PinLockPreferenceFragment.this.startActivity(lockScreenIntent);

                }

                return true;
            } else {
                return false;
            }
        }
    }
}
