/*
 * Builds the settings screen from an XML resource, hides some entries, and makes this fragment the
 * change or click listener of the rest. Switch changes are written to UserPreferences, the shared
 * preference store or the presenter, while clicks open the about activity, a confirmation dialog
 * or notification settings. The presenter is attached on every resume and detached when the view
 * is destroyed, and in between it calls back through the PreferenceView methods for the time zone
 * state, progress, errors and push shutdown. A listener on the default SharedPreferences turns
 * boolean changes to keys named in presenter.preferenceKeys into analytics events. Injection in
 * onCreate has to run before any injected field is read.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.presenter.PreferencePresenter;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.view.PreferenceView;

import javax.inject.Inject;

/**
 * Settings screen built from the main preferences XML.
 */

public class MainPreferenceFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, PreferenceView {
    public static final String TAG = MainPreferenceFragment.class.getCanonicalName();

    /**
     * Read in onCreate to set the initial switch states, and written directly when link preview or
     * automatic download changes.
     */
    @Inject
    public UserPreferences appSettings;
    @Inject
    public ServiceConnection service;
    /**
     * Activity class started by the about entry, supplied through a named injection binding.
     */
    @Inject
    @javax.inject.Named("aboutActivityClass")
    public Class<? extends androidx.appcompat.app.AppCompatActivity> activityClass;
    @Inject
    public CacheCleanupTask tracker;
    @Inject
    public PushRegistrationStore accountManager;
    /**
     * Holds the time zone, online state and push logic, and is the listener of both confirmation
     * dialogs opened here.
     */
    @Inject
    public PreferencePresenter presenter;

    /**
     * Filled by findPreference in onCreate. onPreferenceChange and onPreferenceClick compare the
     * incoming preference with these fields by reference, so each must hold the instance that sits
     * in the screen.
     */
    protected SwitchPreferenceCompat lastOnlineSwitch;
    protected SwitchPreferenceCompat linkPreviewSwitch;
    protected SwitchPreferenceCompat automaticDownloadSwitch;
    protected Preference openAppPreferences;
    protected Preference pinLockPreference;
    protected Preference aboutPreference;
    protected Preference logoutPreference;
    protected PreferenceCategory profileSettingsCategory;
    protected PreferenceCategory privacyCategory;
    protected PreferenceCategory debugCategory;
    protected SwitchPreferenceCompat timeZoneSwitch;
    protected SwitchPreferenceCompat pushNotificationSwitch;
    protected SwitchPreferenceCompat brainTrackingSwitch;
    protected SwitchPreferenceCompat crashTrackingSwitch;
    protected Preference crashAppPreference;
    protected PreferenceCategory otherCategory;
    protected Preference resetOptinPreference;
    protected Preference forceOptinPreference;

    /**
     * Kept so that onDestroy unregisters from the same instance that onCreate registered on.
     */
    SharedPreferences sharedPreferences;

    public static MainPreferenceFragment newInstance() {
        return new MainPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lines below, which read appSettings and presenter.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        // The hierarchy is inflated here and not in onCreatePreferences, so every findPreference
        // lookup below depends on this call coming first.
        addPreferencesFromResource(AppResources.XmlRes.main_preferences);

        privacyCategory = (PreferenceCategory) findPreference(getString(AppResources.StringRes.preference_category_privacy));
        pinLockPreference = findPreference(getString(AppResources.StringRes.preferences_pin_lock));
        crashTrackingSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preference_crash_tracking));

        // Pin lock and crash tracking are taken out of the privacy category, so they are never
        // shown, though their fields still point at them.
        privacyCategory.removePreference(pinLockPreference);
        privacyCategory.removePreference(crashTrackingSwitch);

        lastOnlineSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preferences_last_online));
        // The switch is seeded from UserPreferences rather than from the value its own key last
        // saved.
        lastOnlineSwitch.setChecked(appSettings.isOnlineStateEnabled());
        lastOnlineSwitch.setOnPreferenceChangeListener(this);

        // Not seeded here. setTimeZoneChecked is the only place in this class that sets its state,
        // and it is driven by the presenter.
        timeZoneSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preferences_time_zone));
        timeZoneSwitch.setOnPreferenceChangeListener(this);

        automaticDownloadSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preferences_automatic_download_key));
        automaticDownloadSwitch.setChecked(appSettings.isAutomaticDownloadEnabled());
        automaticDownloadSwitch.setOnPreferenceChangeListener(this);

        linkPreviewSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preference_show_link_preview));
        linkPreviewSwitch.setChecked(appSettings.isShowLinkPreview());
        linkPreviewSwitch.setOnPreferenceChangeListener(this);

        otherCategory = (PreferenceCategory) findPreference(getString(AppResources.StringRes.preference_category_other));
        aboutPreference = findPreference(getString(AppResources.StringRes.preference_about));
        aboutPreference.setOnPreferenceClickListener(this);
        logoutPreference = findPreference(getString(AppResources.StringRes.preference_category_account_logout_key));
        logoutPreference.setTitle(AppResources.StringRes.msg_logout_title_delete_data_confirmation);
        logoutPreference.setOnPreferenceClickListener(this);
        crashAppPreference = findPreference(getString(AppResources.StringRes.preference_crash_app));
        resetOptinPreference = findPreference(getString(AppResources.StringRes.preference_reset_optin_choice));
        forceOptinPreference = findPreference(getString(AppResources.StringRes.preference_force_optin_display));

        debugCategory = (PreferenceCategory) findPreference(getString(AppResources.StringRes.preference_category_debug));
        // The whole debug category is removed from the screen, so nothing inside it is displayed.
        getPreferenceScreen().removePreference(debugCategory);

        pushNotificationSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preference_disable_receiving_notification));
        pushNotificationSwitch.setOnPreferenceChangeListener(this);
        openAppPreferences = findPreference(getString(AppResources.StringRes.preference_open_app_preferences));
        openAppPreferences.setOnPreferenceClickListener(this);
        // The notification settings entry is enabled only while push is on. At start it follows
        // the value the push switch has saved.
        setOpenAppPreferenceEnabled(pushNotificationSwitch.isChecked());
        brainTrackingSwitch = (SwitchPreferenceCompat) findPreference(getString(AppResources.StringRes.preference_brain_tracking));
        brainTrackingSwitch.setChecked(appSettings.isBrainTrackingEnabled());
        brainTrackingSwitch.setOnPreferenceChangeListener(this);
        profileSettingsCategory = (PreferenceCategory) findPreference(getString(AppResources.StringRes.preference_category_profile_settings_key));

        Context context = getActivity();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered here and unregistered in onDestroy(), so both must stay paired. This listener only
        // records analytics and never changes a value.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Left empty because the hierarchy is already added in onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Called at creation, when push is turned back on, and when the presenter reports push
     * disabled.
     */
    private void setOpenAppPreferenceEnabled(boolean enabled) {
        openAppPreferences.setEnabled(enabled);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // getListView is only touched when the superclass returned a view.
        if (view != null) {
            getListView().setPadding(0, 0, 0, 0);
        }

        // Hide the list dividers.
        setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setDividerHeight(0);
        return view;
    }

    @Override
    public final void onPause() {
        // The profile service is disconnected on every pause. onResume asks the presenter for its
        // resources again.
        presenter.profileService.disconnect();
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Pairs with attachView in onResume().
        presenter.detachView(false);
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // On every resume the presenter is reattached, then asked for its resources and the time
        // zone, and one settings page view is tracked.
        presenter.attachView(this);
        presenter.acquireResources();
        presenter.loadTimeZone();
        Analytics.trackPageView("settings");
        MessengerUtils.setFragmentTitleRes(this, AppResources.StringRes.msg_settings_title);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive while isAdded() is false are dropped without tracking.
        if (!isAdded()) {
            return;
        }
        PreferencePresenter presenter = this.presenter;
        SharedPreferences preferences = this.sharedPreferences;
        // The map value is the analytics name, and the event label is that name plus the new
        // state. For example, a key mapped to "name" that turns true is sent as "name.enable".
        if (presenter.preferenceKeys.containsKey(key)) {
            String trackingName = presenter.preferenceKeys.get(key);
            // Every tracked key is read as a boolean with default false, so a removed key is
            // reported as "disable".
            String action = preferences.getBoolean(key, false) ? "enable" : "disable";
            Analytics.trackEvent("event.settings", trackingName + "." + action);
            Logger2.debug2("MainPreferencePresenter", "Prefs key " + key + " is tracked as " + trackingName + "=" + action);
        } else {
            Logger2.debug2("MainPreferencePresenter", "Not tracking key :" + key);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the switch store and show the new value, and returning false keeps
        // the old one.
        if (preference == lastOnlineSwitch) {
            // Online state goes through the presenter, while link preview and automatic download
            // are written straight to appSettings.
            presenter.setOnlineState((Boolean) newValue);
            return true;

        } else if (preference == linkPreviewSwitch) {
            appSettings.setShowLinkPreview((Boolean) newValue);
            return true;

        } else if (preference == automaticDownloadSwitch) {
            appSettings.setAutomaticDownloadEnabled((Boolean) newValue);
            return true;

        } else if (preference == brainTrackingSwitch) {
            PreferencePresenter presenter = this.presenter;
            boolean enabled = (Boolean) newValue;
            // The disable event is tracked and flushed before the flag is written false, and the
            // enable event is tracked only after the flag is written true.
            if (!enabled) {
                Analytics.trackEvent("braintracking", "disable");
                Analytics.flush();
            }
            // Written asynchronously with apply(), straight into the presenter's preference store
            // under a fixed key.
            presenter.preferenceStore.preferences.edit().putBoolean("KEY_BRAIN_TRACKING_ENABLED", enabled).apply();
            if (enabled) {
                Analytics.trackEvent("braintracking", "enable");
            }
            return true;

        } else if (preference == timeZoneSwitch) {
            presenter.updateTimeZone((Boolean) newValue);
            return true;

        } else if (preference == pushNotificationSwitch) {
            // Turning push off is rejected here by returning false. The switch only goes off later
            // through onPushNotificationsDisabled, which also disables the notification settings
            // entry.
            if (!(Boolean) newValue) {
                // Keep the switch on until the user confirms in the dialog.
                pushNotificationSwitch.setChecked(true);

                final InfoDialogFragment dialog = InfoDialogFragment.newInstance(
                        getActivity(),
                        AppResources.DrawableRes.ic_messenger_message_error,
                        AppResources.StringRes.msg_push_dialog_title_confirmation,
                        AppResources.StringRes.msg_push_dialog_message_confirmation,
                        AppResources.StringRes.msg_push_dialog_keep_enabled,
                        AppResources.StringRes.msg_push_dialog_disable);
                // Uses its own request code, distinct from the logout dialog's, though both
                // dialogs are shown under the same tag.
                dialog.setTargetFragment(this, 29472);
                dialog.setListener(presenter);
                dialog.show(getParentFragmentManager(), "delete_data_confirmation");
                return false;
            } else {
                // Push registration runs only once the library is initialized, but the
                // notification settings entry is enabled either way.
                if (MessengerLibrary.INSTANCE.isInitialized()) {
                    com.meltarix.portal.mobilemessenger.pushservice.AppInstanceIDService.setPushEnabled(true, MessengerLibrary.INSTANCE.getComponent().getPushCallbacks());
                }
                setOpenAppPreferenceEnabled(true);
                return true;
            }
        }
        // Preferences not matched above reject the change.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == aboutPreference) {
            final Intent intent = new Intent(getActivity(), activityClass);

            // Passes the int extra "bFragmentType" with the value 100 to the started activity.
            intent.putExtra("bFragmentType", 100);
            startActivity(intent);
            return true;
        } else if (preference == logoutPreference) {
            final InfoDialogFragment dialog = InfoDialogFragment.newInstance(
                    getActivity(),
                    AppResources.DrawableRes.ic_messenger_message_error,
                    AppResources.StringRes.msg_logout_title_delete_data_confirmation,
                    AppResources.StringRes.msg_logout_message_delete_data_confirmation,
                    AppResources.StringRes.msg_logout_logout,
                    AppResources.StringRes.msg_logout_cancel);
            dialog.setTargetFragment(this, 48158);
            dialog.setListener(presenter);
            dialog.show(getParentFragmentManager(), "delete_data_confirmation");
            return true;
        } else if (preference == openAppPreferences) {
            // From API 26 the system's channel settings for the messages channel open directly.
            // Below that, NotificationPreferencesFragment replaces this screen in the container.
            if (Build.VERSION.SDK_INT >= 26) {
                final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getApplicationContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, getString(AppResources.StringRes.notification_channel_messages));
                startActivity(intent);
            } else {
                androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                NotificationPreferencesFragment fragment = NotificationPreferencesFragment.newInstance();
                // The arguments are enter, exit, pop enter and pop exit, so only the incoming
                // screen and the one popped off animate.
                ft.setCustomAnimations(AppResources.AnimRes.activity_open,
                        AppResources.AnimRes.do_nothing,

                        AppResources.AnimRes.do_nothing,
                        AppResources.AnimRes.activity_close);
                ft.replace(AppResources.Id.fragmentContainer, fragment, NotificationPreferencesFragment.TAG);
                // Added to the back stack so that Back returns to this settings screen.
                ft.addToBackStack(null);
                ft.commit();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setTimeZoneChecked(boolean isTimeZoneEnabled) {
        // Setting the state in code does not run onPreferenceChange, so this does not call
        // updateTimeZone again.
        timeZoneSwitch.setChecked(isTimeZoneEnabled);
    }

    @Override
    public final void showProgressDialog(int message) {
        // Shown under the tag "PDialog", which hideProgressDialog looks up.
        androidx.fragment.app.DialogFragment dialog = ProgressDialogFragment.newInstance(getResources().getString(message));
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "PDialog");
    }

    @Override
    public final void hideProgressDialog() {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) getParentFragmentManager().findFragmentByTag("PDialog");
        // Does nothing when no progress dialog is showing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public final void showError(int message) {
        View view = getView();
        if (view != null) {
            // A duration of 0 is Snackbar's long duration.
            Snackbar snackbar = Snackbar.make(view, getResources().getString(message), 0);
            MessengerUtils.styleSnackbar(snackbar, getActivity());
        } else {
            Logger2.warn("MainPreferenceFragment", "Couldn't show error because view was unavailable");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public final void onPushNotificationsDisabled() {
        // Setting the switch in code does not run onPreferenceChange, so the confirmation dialog
        // does not open again.
        pushNotificationSwitch.setChecked(false);
        setOpenAppPreferenceEnabled(false);
    }
}
