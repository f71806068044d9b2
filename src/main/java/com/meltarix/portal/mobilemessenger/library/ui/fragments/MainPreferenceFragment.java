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

public class MainPreferenceFragment extends androidx.preference.g_2 implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.c_2, Preference.d_2, PreferenceView {
    /**
     * Tag derived from the class's canonical name.
     */
    public static final String TAG = MainPreferenceFragment.class.getCanonicalName();

    @Inject
    public UserPreferences appSettings;
    @Inject
    public ServiceConnection service;
    @Inject
    @javax.inject.Named("aboutActivityClass")
    public Class<? extends androidx.appcompat.app.b_2> activityClass;
    @Inject
    public CacheCleanupTask tracker;
    @Inject
    public PushRegistrationStore accountManager;
    @Inject
    public PreferencePresenter presenter;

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

    SharedPreferences sharedPreferences;

    public static MainPreferenceFragment newInstance() {
        return new MainPreferenceFragment();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Injection has to run before the switches are set up below, because they read their start
        // values from appSettings.
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        e(AppResources.XmlRes.main_preferences);

        privacyCategory = (PreferenceCategory) a(a(AppResources.StringRes.preference_category_privacy));
        pinLockPreference = a(a(AppResources.StringRes.preferences_pin_lock));
        crashTrackingSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preference_crash_tracking));

        privacyCategory.b(pinLockPreference);
        privacyCategory.b(crashTrackingSwitch);

        lastOnlineSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preferences_last_online));
        lastOnlineSwitch.g(appSettings.isOnlineStateEnabled());
        lastOnlineSwitch.l = this;

        timeZoneSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preferences_time_zone));
        timeZoneSwitch.l = this;

        automaticDownloadSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preferences_automatic_download_key));
        automaticDownloadSwitch.g(appSettings.isAutomaticDownloadEnabled());
        automaticDownloadSwitch.l = this;

        linkPreviewSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preference_show_link_preview));
        linkPreviewSwitch.g(appSettings.isShowLinkPreview());
        linkPreviewSwitch.l = this;

        otherCategory = (PreferenceCategory) a(a(AppResources.StringRes.preference_category_other));
        aboutPreference = a(a(AppResources.StringRes.preference_about));
        aboutPreference.m_2 = this;
        logoutPreference = a(a(AppResources.StringRes.preference_category_account_logout_key));
        logoutPreference.b(AppResources.StringRes.msg_logout_title_delete_data_confirmation);
        logoutPreference.m_2 = this;
        crashAppPreference = a(a(AppResources.StringRes.preference_crash_app));
        resetOptinPreference = a(a(AppResources.StringRes.preference_reset_optin_choice));
        forceOptinPreference = a(a(AppResources.StringRes.preference_force_optin_display));

        debugCategory = (PreferenceCategory) a(a(AppResources.StringRes.preference_category_debug));
        a.c.b(debugCategory);

        pushNotificationSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preference_disable_receiving_notification));
        pushNotificationSwitch.l = this;
        openAppPreferences = a(a(AppResources.StringRes.preference_open_app_preferences));
        openAppPreferences.m_2 = this;
        // The open-app entry starts enabled only when the push switch is on, and follows it
        // afterwards through the enable path and onPushNotificationsDisabled.
        setOpenAppPreferenceEnabled(pushNotificationSwitch.g());
        brainTrackingSwitch = (SwitchPreferenceCompat) a(a(AppResources.StringRes.preference_brain_tracking));
        brainTrackingSwitch.g(appSettings.isBrainTrackingEnabled());
        brainTrackingSwitch.l = this;
        profileSettingsCategory = (PreferenceCategory) a(a(AppResources.StringRes.preference_category_profile_settings_key));

        Context context = m();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered here and unregistered in v(), so both must stay paired. This listener only
        // records analytics and never changes a value.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void setOpenAppPreferenceEnabled(boolean enabled) {
        openAppPreferences.b(enabled);
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View view = super.a(inflater, container, savedInstanceState);

        if (view != null) {
            b.setPadding(0, 0, 0, 0);
        }

        // Hide the list dividers.
        a(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d(0);
        return view;
    }

    @Override
    public final void u() {
        // The presenter's profile service is released before the superclass call.
        presenter.profileService.release();
        super.u();
    }

    @Override
    public final void g() {
        // Pairs with attachView in t().
        presenter.detachView(false);
        super.g();
    }

    @Override
    public final void v() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.v();
    }

    @Override
    public final void t() {
        super.t();
        // The view is attached before loadTimeZone, since the result comes back through
        // setTimeZoneChecked.
        presenter.attachView(this);
        presenter.acquireResources();
        presenter.loadTimeZone();
        Analytics.trackPageView("settings");
        MessengerUtils.setFragmentTitleRes(this, AppResources.StringRes.msg_settings_title);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive while p() is false are dropped without tracking.
        if (!p()) {
            return;
        }
        PreferencePresenter presenter = this.presenter;
        SharedPreferences preferences = this.sharedPreferences;
        // Only keys mapped in presenter.preferenceKeys are tracked. They are read as booleans with
        // false as the default, so a mapped key must hold a boolean. For a mapped name "x" set to
        // false, the event label is "x.disable".
        if (presenter.preferenceKeys.containsKey(key)) {
            String trackingName = presenter.preferenceKeys.get(key);
            String action = preferences.getBoolean(key, false) ? "enable" : "disable";
            Analytics.trackEvent("event.settings", trackingName + "." + action);
            Logger2.debug2("MainPreferencePresenter", "Prefs key " + key + " is tracked as " + trackingName + "=" + action);
        } else {
            Logger2.debug2("MainPreferencePresenter", "Not tracking key :" + key);
        }
    }

    @Override
    public boolean a(Preference preference, Object newValue) {
        if (preference == lastOnlineSwitch) {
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
            // Order matters: the disable event is tracked and flushed while tracking is still on,
            // and the enable event is sent only after the flag has been stored as true.
            if (!enabled) {
                Analytics.trackEvent("braintracking", "disable");
                Analytics.flush();
            }
            // Written straight to the presenter's preferences under this key, not through an
            // appSettings setter.
            presenter.settings.preferences.edit().putBoolean("KEY_BRAIN_TRACKING_ENABLED", enabled).apply();
            if (enabled) {
                Analytics.trackEvent("braintracking", "enable");
            }
            return true;

        } else if (preference == timeZoneSwitch) {
            presenter.updateTimeZone((Boolean) newValue);
            return true;

        } else if (preference == pushNotificationSwitch) {
            if (!(Boolean) newValue) {
                // Keep the switch on until the user confirms in the dialog.
                pushNotificationSwitch.g(true);

                final InfoDialogFragment dialog = InfoDialogFragment.newInstance(
                        m(),
                        AppResources.DrawableRes.ic_messenger_message_error,
                        AppResources.StringRes.msg_push_dialog_title_confirmation,
                        AppResources.StringRes.msg_push_dialog_message_confirmation,
                        AppResources.StringRes.msg_push_dialog_keep_enabled,
                        AppResources.StringRes.msg_push_dialog_disable);
                // Request code 29472 marks the push confirmation and 48158 marks logout. The
                // presenter handles both dialogs and tells them apart by this code. Both dialogs
                // use the same tag.
                dialog.a(this, 29472);
                dialog.setListener(presenter);
                dialog.a(B, "delete_data_confirmation");
                return false;
            } else {
                // The push manager is touched only once the library is initialized. The open-app
                // entry is enabled either way.
                if (MessengerLibrary.INSTANCE.isInitialized()) {
                    MessengerLibrary.INSTANCE.getComponent().pushManager().enable();
                }
                setOpenAppPreferenceEnabled(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(Preference preference) {
        if (preference == aboutPreference) {
            final Intent intent = new Intent(m(), activityClass);

            intent.putExtra("bFragmentType", 100);
            a(intent);
            return true;
        } else if (preference == logoutPreference) {
            final InfoDialogFragment dialog = InfoDialogFragment.newInstance(
                    m(),
                    AppResources.DrawableRes.ic_messenger_message_error,
                    AppResources.StringRes.msg_logout_title_delete_data_confirmation,
                    AppResources.StringRes.msg_logout_message_delete_data_confirmation,
                    AppResources.StringRes.msg_logout_logout,
                    AppResources.StringRes.msg_logout_cancel);
            dialog.a(this, 48158);
            dialog.setListener(presenter);
            dialog.a(B, "delete_data_confirmation");
            return true;
        } else if (preference == openAppPreferences) {
            // From API 26, notifications go through channels, so this opens the system settings
            // for the messages channel. Older versions fall back to the in-app notification
            // fragment.
            if (Build.VERSION.SDK_INT >= 26) {
                final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, l().getApplicationContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, a(AppResources.StringRes.notification_channel_messages));
                a(intent);
            } else {
                androidx.fragment.app.o ft = B.a();
                NotificationPreferencesFragment fragment = NotificationPreferencesFragment.newInstance();
                ft.a(AppResources.AnimRes.activity_open,
                        AppResources.AnimRes.do_nothing,

                        AppResources.AnimRes.do_nothing,
                        AppResources.AnimRes.activity_close);
                ft.b(AppResources.Id.fragmentContainer, fragment, NotificationPreferencesFragment.TAG);
                ft.a();
                ft.c();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setTimeZoneChecked(boolean isTimeZoneEnabled) {
        timeZoneSwitch.g(isTimeZoneEnabled);
    }

    @Override
    public final void showProgressDialog(int message) {
        // The "PDialog" tag must match the lookup in hideProgressDialog.
        androidx.fragment.app.c_2 dialog = ProgressDialogFragment.newInstance(n().getString(message));
        dialog.a(this, 0);
        dialog.a(B, "PDialog");
    }

    @Override
    public final void hideProgressDialog() {
        // Nothing is found when no progress dialog is showing, so hiding is then a no-op.
        androidx.fragment.app.c_2 dialog = (androidx.fragment.app.c_2) B.a("PDialog");
        if (dialog != null) {
            dialog.a(false);
        }
    }

    @Override
    public final void showError(int message) {
        View view = S;
        // With no view present the error is only logged and the user sees nothing.
        if (view != null) {
            Snackbar snackbar = Snackbar.a(view, n().getString(message), 0);
            MessengerUtils.styleSnackbar(snackbar, m());
        } else {
            Logger2.warn("MainPreferenceFragment", "Couldn't show error because view was unavailable");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public final void onPushNotificationsDisabled() {
        // Mirrors the enable path: the switch goes off and the open-app entry is disabled with it.
        pushNotificationSwitch.g(false);
        setOpenAppPreferenceEnabled(false);
    }
}
