/*
 * Drives phone-number registration and phone-number update through one fragment container. The
 * phone number fragment comes first, onRegistrationStateChanged swaps in the verification-code
 * fragment, and setProgressVisible handles success. Two flags, updatePhoneNumber and
 * registrationDone, are read from the saved state or intent in onCreate and written back in
 * onSaveInstanceState. They decide whether success means a number update or a new account, and
 * whether back finishes with a result. Injection in onCreate must run before any injected field is
 * used.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.CountryResolver;
import com.meltarix.portal.mobilemessenger.gateway.net.DefaultCountryResolver;
import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.service.HidFetchJob;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PhoneNumberFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationAppExplanationFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.RegistrationVerificationCodeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.RegistrationView;

import javax.inject.Inject;

import rx.Completable;
import rx.schedulers.Schedulers;

public class LibRegistrationActivity extends AppCompatActivity implements RegistrationView {

    /**
     * Saved-state key for the update flag; it holds the same string as ARG_UPDATE_PHONE, which is
     * why onCreate can also read the intent extra with it.
     */
    private static final String BUNDLE_UPDATE_PHONE = "bUpdatePhone";

    private static final String BUNDLE_DONE = "bDone";

    private static final String ARG_UPDATE_PHONE = "bUpdatePhone";

    private static final String ARG_FORCE_UPDATE_PHONE = "bForcedPhoneUpdate";

    @Inject
    public UserPreferences settings;

    @Inject
    public UserDataStore dataStore;

    @Inject
    public LoginLogicProvider loginLogicProvider;

    @Inject
    public ServiceConnection syncController;

    @Inject
    public SyncManager contactsSyncer;

    @Inject
    public PlaybackListener appState;

    /**
     * True in the update-phone flow. It selects the update fragment when logged in, adds a
     * contacts re-sync on success and picks the "numberupdated" analytics event.
     */
    private boolean updatePhoneNumber;

    /**
     * Set once verification has succeeded; from then on back finishes with a result instead of
     * navigating.
     */
    private boolean registrationDone;

    private FragmentManager fragmentManager;

    /**
     * Both factories set the update-phone extra to true and differ only in the forced flag, which
     * onCreate passes to PhoneNumberFragment.newInstanceForUpdate.
     */
    public static Intent createIntent(Class<? extends AppCompatActivity> activityClass, Context contextCompat) {
        Intent intent = new Intent(contextCompat, activityClass);
        intent.putExtra(ARG_UPDATE_PHONE, true);
        intent.putExtra(ARG_FORCE_UPDATE_PHONE, false);
        return intent;
    }

    public static Intent createForcedPhoneUpdateIntent(Class<? extends AppCompatActivity> activityClass,
                                                       Context contextCompat) {
        Intent intent = new Intent(contextCompat, activityClass);
        intent.putExtra(ARG_UPDATE_PHONE, true);
        intent.putExtra(ARG_FORCE_UPDATE_PHONE, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.activity_registration);
        Bundle intentExtras = getIntent().getExtras();
        // Saved state wins over intent extras, so a recreated activity keeps the flow it started
        // with; registrationDone comes only from saved state and starts false on a fresh launch.
        updatePhoneNumber = savedInstanceState != null ?
                savedInstanceState.getBoolean(BUNDLE_UPDATE_PHONE, false)
                : intentExtras != null && intentExtras.getBoolean(BUNDLE_UPDATE_PHONE, false);
        registrationDone = savedInstanceState != null
                && savedInstanceState.getBoolean(BUNDLE_DONE, false);

        // Injection runs after the flags are read but must precede the settings.isLoggedIn() call
        // below.
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        fragmentManager = getSupportFragmentManager();

        // A fragment restored by the system is kept; adding only into an empty container avoids
        // stacking a second phone number fragment after recreation.
        if (fragmentManager.findFragmentById(AppResources.Id.fragmentContainer) == null) {
            // The update fragment is used only for a logged-in user; with updatePhoneNumber true
            // but no login, the plain registration fragment is shown.
            if (updatePhoneNumber && settings.isLoggedIn()) {
                Logger2.debug2("Registration", "User need to update phone number");
                boolean forceUpdate = intentExtras != null
                        && intentExtras.getBoolean(ARG_FORCE_UPDATE_PHONE);
                PhoneNumberFragment fragment =
                        PhoneNumberFragment.newInstanceForUpdate(forceUpdate);

                FragmentManager supportFragmentManager = getSupportFragmentManager();
                supportFragmentManager.beginTransaction().add(AppResources.Id.fragmentContainer, fragment)
                        .commit();
            } else {
                PhoneNumberFragment fragment = PhoneNumberFragment.newInstance();
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                supportFragmentManager.beginTransaction().add(AppResources.Id.fragmentContainer, fragment)
                        .commit();
            }
        }
    }

    @Override
    public final void setProgressVisible(boolean useExistingAccount) {
        registrationDone = true;
        if (!useExistingAccount) {
            // concatWith starts the contacts sync only after clearUsers completes, and an error in
            // either step goes to logContactsSyncError. The work runs on the IO scheduler and does
            // not block this call.
            Completable.fromAction(this::clearLocalData)
                    .concatWith(updatePhoneNumber ?
                            contactsSyncer.sync(false, true) : Completable.complete())
                    .subscribeOn(Schedulers.io())
                    .subscribe(LibRegistrationActivity::logContactsSyncReset,
                            LibRegistrationActivity::logContactsSyncError);
        }

        if (updatePhoneNumber) {
            Analytics.trackEventWithAttributes("event", "numberupdated", "label", "freem");
        } else {
            Analytics.trackEventWithAttributes("event", "verification", "label", "succeeded");
            Analytics.trackEventWithAttributes(
                    "event",
                    "accountcreated",
                    "label", useExistingAccount ? "existing" : "new");
            appState.onRegistered();
            HidFetchJob.scheduleHidFetch();

            // Without contacts permission the explanation fragment replaces the current one and
            // the method returns early, so the activity stays open; back later finishes it because
            // registrationDone is already true.
            boolean canReadContacts = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

            if (!canReadContacts) {
                RegistrationAppExplanationFragment explanationFragment =
                        new RegistrationAppExplanationFragment();
                fragmentManager.beginTransaction()
                        .replace(AppResources.Id.fragmentContainer, explanationFragment)
                        .addToBackStack(null)
                        .commit();

                return;
            }
        }
        finishWithResult();
    }

    private void clearLocalData() {
        dataStore.clearUsers();
    }

    private static void logContactsSyncReset() {
        Logger2.debug2("LibRegistrationActivity",
                "Successfully reset local contacts sync");
    }

    private static void logContactsSyncError(Throwable error) {
        Logger2.error("LibRegistrationActivity",
                "error while resetting contacts sync",
                error);
    }

    @Override
    public final void onRegistrationStateChanged(
            RegistrationManager.CurrentRegistrationState state,
            boolean shouldDisplayInfo,
            boolean showAlert) {
        /* check if code fragment is visible. If not replace with code fragment */
        if (!(fragmentManager.findFragmentById(AppResources.Id.fragmentContainer)
                instanceof RegistrationVerificationCodeFragment)) {
            RegistrationVerificationCodeFragment fragment;
            // showAlert selects the too-many-attempts variant; the back stack entry lets back
            // return to the phone number fragment.
            if (!showAlert) {
                fragment = RegistrationVerificationCodeFragment.newInstance(state, shouldDisplayInfo);
            } else {
                fragment = RegistrationVerificationCodeFragment.newTooManyAttemptsInstance(state, shouldDisplayInfo);
            }
            fragmentManager.beginTransaction()
                    .replace(AppResources.Id.fragmentContainer, fragment)
                    .addToBackStack(null)
                    .commit();

            Analytics.trackEventWithAttributes("event", "numberinput", "label", "succeeded");
        }
    }

    @Override
    public CountryResolver getAppSettings() {
        // A new resolver is created on each call.
        return new DefaultCountryResolver();
    }

    private void finishWithResult() {
        // When restartApp returns true, no result is set and the activity is not finished here.
        if (!TaskRestarter.restartApp(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting both flags lets onCreate restore the flow and the done state after
        // recreation.
        outState.putBoolean(BUNDLE_UPDATE_PHONE, updatePhoneNumber);
        outState.putBoolean(BUNDLE_DONE, registrationDone);
    }

    @Override
    public void onBackPressed() {
        // After success, back completes through finishWithResult even if fragments remain on the
        // back stack.
        if (registrationDone) {
            finishWithResult();
        } else {
            // With an empty back stack, RESULT_CANCELED is set before the default back handling.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setResult(Activity.RESULT_CANCELED);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Pending analytics events are flushed each time the activity leaves the foreground.
        Analytics.flush();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
