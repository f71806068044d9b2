/*
 * Shows a preference screen with a switch that turns the notification ringtone on or off, and a
 * row that opens the system ringtone picker. onCreate injects NotificationPreferences, inflates
 * the XML hierarchy and registers this fragment as the switch's change listener and the row's
 * click listener. Turning the switch on enables the picker row and saves the stored ringtone
 * again. Tapping the row starts the picker, and its result comes back through onActivityResult and
 * is written to the same settings object. Settings are only read or written while the fragment is
 * added.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import javax.inject.Inject;

/**
 * Preference screen for the notification ringtone settings.
 */
public class NotificationPreferencesFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public static final String TAG = "w";

    @Inject
    public NotificationPreferences notificationSettings;

    /**
     * The switch's checked state decides whether ringtonePreference can be tapped.
     */
    protected SwitchPreferenceCompat ringtoneSwitch;

    protected Preference ringtonePreference;

    public static NotificationPreferencesFragment newInstance() {
        return new NotificationPreferencesFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to happen before any listener is registered, because both listener methods
        // read notificationSettings.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        // Both keys looked up below must exist in this XML resource, because the results are used
        // without a null check.
        addPreferencesFromResource(R.xml.notification_preferences);
        ringtoneSwitch =
            (SwitchPreferenceCompat) findPreference(getString(R.string.preference_enable_ringtone_message));
        ringtoneSwitch.setOnPreferenceChangeListener(this);
        ringtonePreference = findPreference(getString(R.string.preference_choose_ringtone_message));
        ringtonePreference.setOnPreferenceClickListener(this);
        // The row starts out matching the switch's persisted state, so a disabled ringtone also
        // disables the picker.
        ringtonePreference.setEnabled(ringtoneSwitch.isChecked());
    }

    @Override
    public final View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // Only the top padding is replaced; the other three sides keep what the superclass
            // set.
            int topPadding = getResources()
                .getDimensionPixelSize(R.dimen.margin_xlarge);
            v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), v.getPaddingBottom());
        }
        // A transparent divider with zero height removes the separator lines between preferences.
        setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setDividerHeight(0);
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The title is only set when the host is an AppCompatActivity.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            MessengerUtils.setFragmentTitleRes(
                this,
                R.string.msg_settings_app_notifications_settings);
        }
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == ringtoneSwitch) {
            boolean isEnabled = (boolean) newValue;
            // If isAdded() is false, nothing is updated, but the switch change is still accepted.
            if (isAdded()) {
                ringtonePreference.setEnabled(isEnabled);
                if (isEnabled) {
                    // When the switch turns on, the stored ringtone is parsed and saved again. A
                    // null or empty stored value leaves the settings untouched.
                    String uriAsString = getRingtoneUri();
                    if (!TextUtils.isEmpty(uriAsString)) {
                        Uri uri = Uri.parse(uriAsString);
                        notificationSettings
                            .setSelectedRingtone(uri != null ? uri.toString() : "");
                    }
                }
            }

            // Returning true lets the switch persist its new checked state.
            return true;
        }

        return false;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == ringtonePreference && isAdded()) {
            String uriAsString = getRingtoneUri();
            // The picker lists notification sounds only and shows the current ringtone as already
            // selected.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getString(R.string.msg_settings_dialog_title_select_ringtone));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uriAsString));
            // The chosen sound arrives in onActivityResult under REQUEST_CODE.
            startActivityForResult(intent, REQUEST_CODE);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null whenever isAdded() is false, so callers must handle null.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    private String getRingtoneUri() {
        if (isAdded()) {
            return notificationSettings.getSelectedRingtone();
        } else {
            return null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes, and calls while isAdded() is false are all ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && isAdded()) {
            // A null picked URI is stored as an empty string, so the saved value is never null
            // after a pick.
            Uri selectedUri = data
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            notificationSettings
                .setSelectedRingtone(selectedUri != null ? selectedUri.toString() : "");
        }
    }

    /**
     * Matches the request started in onPreferenceClick, so results from other requests are
     * ignored.
     */
    private static final int REQUEST_CODE = 13371;
}
