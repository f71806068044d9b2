/*
 * Runs the settings screen: it saves the online-state flag and sends it to the service, loads and
 * updates the time-zone setting with retries and a timeout, handles the buttons of two
 * confirmation dialogs by request code, and turns crash tracking on or off. Work runs on the io
 * scheduler and results come back on the Android main thread, where they reach the PreferenceView
 * through requireView, which throws when no view is attached. The online-state and time-zone
 * subscriptions share one CompositeSubscription that detachView clears; the crash tracking chain
 * is not added to it. The first attach also fills preferenceKeys from the view's strings, so every
 * string lookup needs an attached view.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.MessengerException;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.avatar.RetryDelayCounter;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.GuardedCrashReporter;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.InfoDialogFragment;
import com.meltarix.portal.mobilemessenger.library.view.PreferenceView;
import com.meltarix.portal.android.lib.cache.ResultHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Controller for update operations of the service
 */
public final class PreferencePresenter extends MvpBasePresenter
        implements InfoDialogFragment.OnDialogButtonListener {

    /**
     * Log tag used by every Logger2 call in this class.
     */
    private static final String TAG = "MainPreferencePresenter";

    /**
     * Connected by acquireResources and used by setOnlineState to send the availability flag.
     */
    public final ServiceConnection profileService;

    private final CacheCleanupTask cacheCleanupTask;
    private final UserProfile profileRepository;
    /**
     * Holds the shared preferences the online flag is written to, the online-state-changed flag,
     * and the label used in the data deletion mail body.
     */
    public final UserPreferences preferenceStore;

    /**
     * Scheduler for the time-zone update timeout and the retry delays; the injected constructor
     * passes Schedulers.computation().
     */
    private Scheduler timeoutScheduler;
    /**
     * Gets setLoading calls during crash tracking changes; when it is a GuardedCrashReporter, its
     * crashReporter is also registered or deregistered.
     */
    private ResultHandler crashController;
    private CrashTrackingPreferences crashTracker;

    /**
     * Collects the online-state, time-zone load and time-zone update subscriptions; clear() in
     * detachView cancels them but leaves the composite usable for later adds, which unsubscribe()
     * would not.
     */
    private final CompositeSubscription subscriptions;
    /**
     * Maps a preference's display string, read from the view, to a short key; it is filled only
     * while empty, so it keeps the strings of the first attached view.
     */
    public Map<String, String> preferenceKeys;

    /**
     * Supplies the delay before each time-zone retry through nextDelay; reset in
     * onTimeZoneUpdateError.
     */
    private final RetryDelayCounter retryPolicy;

    /**
     * Goes through requireView, so it throws IllegalStateException instead of returning null when
     * detached.
     */
    @Override
    public final MvpView getView() {
        return requireView();
    }

    /**
     * Routes through onViewAttached so the key map gets filled; a view that is not a
     * PreferenceView fails the cast.
     */
    @Override
    public final void attachView(MvpView mvpView) {
        onViewAttached((PreferenceView) mvpView);
    }

    /**
     * Injected constructor; it fixes the timeout scheduler to Schedulers.computation() and
     * delegates to the private one.
     */
    @Inject
    public PreferencePresenter(final ServiceConnection profileService,
                               final UserProfile profileRepository,
                               final UserPreferences preferenceStore,
                               final CacheCleanupTask cacheCleanupTask,
                               final ResultHandler crashController,
                               final CrashTrackingPreferences crashTracker) {
        this(profileService,
                profileRepository,
                preferenceStore,
                cacheCleanupTask,
                Schedulers.computation(),
                crashController,
                crashTracker);
    }

    private PreferencePresenter(final ServiceConnection profileService,
                                final UserProfile profileRepository,
                                final UserPreferences preferenceStore,
                                final CacheCleanupTask cacheCleanupTask,
                                final Scheduler timeoutScheduler,
                                final ResultHandler crashController,
                                final CrashTrackingPreferences crashTracker) {

        this.profileService = profileService;
        this.profileRepository = profileRepository;
        this.preferenceStore = preferenceStore;
        this.cacheCleanupTask = cacheCleanupTask;
        this.timeoutScheduler = timeoutScheduler;
        this.crashController = crashController;
        this.crashTracker = crashTracker;
        this.subscriptions = new CompositeSubscription();

        this.preferenceKeys = new HashMap<>();
        this.retryPolicy = new RetryDelayCounter();
    }

    /**
     * Saves the choice locally first and marks the change as pending, then sends it; only a
     * successful send clears the pending flag, so after a failure it stays true.
     */
    public final void setOnlineState(final boolean state) {
        preferenceStore.preferences
                .edit()
                .putBoolean("ONLINE_STATE_ENABLED", state)
                .apply();

        preferenceStore.setOnlineStateChanged(true);

        // The request runs on io and completes on the main thread; detachView cancels it through
        // subscriptions.
        subscriptions.add(profileService.setAvailable(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        PreferencePresenter.this::hideLoading,
                        PreferencePresenter::logOnlineStateError
                ));
    }

    /**
     * Clears the pending flag set in setOnlineState once the service call completes.
     */
    private void hideLoading() {
        preferenceStore.setOnlineStateChanged(false);
    }

    private static void logOnlineStateError(Throwable throwable) {
        Logger2.error(TAG, "Error while sending online state settings to server", throwable);
    }

    /**
     * Negative button: for the notifications dialog this path is the one that turns push off; for
     * the data deletion dialog it only logs.
     */
    @Override
    public void onNegative(final int requestCode) {
        switch (requestCode) {
            // request code of the notifications dialog
            case 29472:
                onRequestDisableNotificationsCanceled();
                break;

            // request code of the data deletion dialog
            case 48158:
                onRequestDisableDataCanceled();
                break;

            default:
                Logger2.debug2(TAG, "Dialog canceled, unknown request code: " + requestCode);
                break;
        }
    }

    /**
     * Positive button: for the notifications dialog it only logs and leaves push on; for the data
     * deletion dialog it opens a mail chooser.
     */
    @Override
    public void onPositive(final int requestCode) {
        switch (requestCode) {
            // request code of the notifications dialog
            case 29472:
                onRequestDisableNotificationsConfirmed();
                break;

            // request code of the data deletion dialog
            case 48158:
                onRequestDisableDataConfirmed();
                break;

            default:
                Logger2.debug2(TAG, "Dialog confirmed, unknown request code: "
                        + requestCode);
                break;
        }
    }

    /**
     * Builds a mailto URI from string resources, passing subject and body through Uri.encode so
     * spaces and ampersands cannot break the query; the body's format placeholder takes
     * preferenceStore.getLabel(). It needs an attached view both for the strings and to start the
     * chooser.
     */
    private void onRequestDisableDataConfirmed() {
        Logger2.debug2(TAG, "Data deletion confirmed!");
        String body = String.format(getText(StringRes.msg_logout_mail_delete_data_body),
                preferenceStore.getLabel());
        Uri uri = Uri.parse("mailto:"
                + getText(StringRes.msg_logout_mail_delete_data_recipient)
                + "?subject="
                + Uri.encode(getText(StringRes.msg_logout_mail_delete_data_subject))
                + "&body=" + Uri.encode(body));
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        requireView().startActivity(Intent.createChooser(intent,
                getText(StringRes.msg_logout_mail_delete_data_intent_title)));
    }

    /**
     * Updates the view first, then turns push off through AppInstanceIDService only when
     * MessengerLibrary is initialized, because the push callbacks come from its component;
     * otherwise it only logs.
     */
    private void onRequestDisableNotificationsCanceled() {
        requireView().onPushNotificationsDisabled();
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            com.meltarix.portal.mobilemessenger.pushservice.AppInstanceIDService.setPushEnabled(false, MessengerLibrary.INSTANCE.getComponent().getPushCallbacks());
        } else {
            Logger2.debug2(TAG, "Notifications not disabled! Module is not ready");
        }
        Logger2.debug2(TAG, "Notifications disabled!");
    }

    private void onRequestDisableDataCanceled() {
        Logger2.debug2(TAG, "Data deletion canceled!");
    }

    private void onRequestDisableNotificationsConfirmed() {
        Logger2.debug2(TAG, "Keep notifications enabled!");
    }

    /**
     * Every view access in this class goes through here; a caller that reaches it while detached
     * gets IllegalStateException, so callbacks that may run after detach must check isViewAttached
     * first.
     */
    private PreferenceView requireView() {
        if (!isViewAttached()) {
            throw new IllegalStateException("View not attached!");
        }

        return (PreferenceView) super.getView();
    }

    /**
     * Attaches the view and, on the first attach only, builds preferenceKeys from seven view
     * strings; if two display strings were equal, the later put would replace the earlier key.
     */
    public void onViewAttached(final PreferenceView view) {
        super.attachView(view);

        if (preferenceKeys.isEmpty()) {
            preferenceKeys.put(getText(StringRes.preference_enable_ringtone_message), "1to1notif");
            preferenceKeys.put(getText(StringRes.preference_enable_vibrate_message), "1to1vibr");
            preferenceKeys.put(getText(StringRes.preference_enable_ringtone_group), "groupnotif");
            preferenceKeys.put(getText(StringRes.preference_enable_vibrate_group), "groupvibr");
            preferenceKeys.put(getText(StringRes.preferences_last_online), "lastonline");
            preferenceKeys.put(getText(StringRes.preferences_time_zone), "timezone");
            preferenceKeys.put(getText(StringRes.preference_disable_receiving_notification),
                    "push");
        }
    }

    /**
     * Passes the application context to the service connection rather than the view's own context.
     */
    public final void acquireResources() {
        Logger2.debug2(TAG, "acquiring stuff");
        profileService.connect(requireView().getContext().getApplicationContext());
    }

    /**
     * Cancels pending online-state and time-zone work before detaching, so their main-thread
     * callbacks cannot reach requireView on a detached view.
     */
    @Override
    public final void detachView(final boolean retainInstance) {
        subscriptions.clear();

        super.detachView(retainInstance);
    }

    /**
     * Asks the repository whether the stored time zone is valid and sets the view's switch to
     * match; a failure is only logged.
     */
    public final void loadTimeZone() {
        subscriptions.add(profileRepository.isTimezoneValid()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        PreferencePresenter.this::showTimeZoneEnabled,
                        PreferencePresenter::logTimeZoneLoadError
                ));
    }

    private void showTimeZoneEnabled(Boolean timeZoneValid) {
        requireView().setTimeZoneChecked(timeZoneValid);
    }

    private static void logTimeZoneLoadError(Throwable throwable) {
        Logger2.error(TAG, "Loading time zone setting failed");
    }

    /**
     * Shows a progress dialog, then requests the profile update for the value. retryWhen
     * resubscribes after a delay on gateway, messenger or IO errors, and the 5000 ms timeout sits
     * after it, so it bounds the whole sequence including retries. doAfterTerminate hides the
     * dialog on either outcome. Example: turning it on while every attempt fails with IOException
     * keeps retrying until 5 s pass, then the TimeoutException reaches onTimeZoneUpdateError,
     * which unchecks the switch.
     */
    public final void updateTimeZone(final boolean value) {
        requireView().showProgressDialog(StringRes.msg_editprofile_time_zone_updating);

        subscriptions.add(profileRepository.getProfile(value)
                .retryWhen(PreferencePresenter.this::retryOnError)
                .timeout(5000L, TimeUnit.MILLISECONDS, timeoutScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> PreferencePresenter.this.hideTimeZoneUpdating())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        PreferencePresenter::logTimeZoneSuccess,
                        error -> onTimeZoneUpdateError(value, error)));

    }

    /**
     * Maps each error from retryWhen's notification stream through shouldRetry: a delayed item
     * resubscribes the source, and an error ends the retries with that error.
     */
    private Observable retryOnError(final Observable observable) {
        return observable.flatMap((Func1<Throwable, Observable>) PreferencePresenter.this::shouldRetry);
    }

    private void hideTimeZoneUpdating() {
        requireView().hideProgressDialog();
    }

    private static void logTimeZoneSuccess(Profile userProfile) {
        Logger2.debug2(TAG, "Changing time zone success " + userProfile.toString());
    }

    /**
     * Resets the retry delays so the next update starts from the first delay, puts the switch back
     * to the earlier state and shows the error; it needs an attached view.
     */
    private void onTimeZoneUpdateError(final boolean value, final Throwable error) {
        retryPolicy.reset();
        requireView().setTimeZoneChecked(!value);
        requireView().showError(StringRes.msg_editprofile_time_zone_error);
        Logger2.error(TAG, "Changing time zone setting failed");
    }

    /**
     * Unwraps one level when the error is a RuntimeException, so a checked cause wrapped in it is
     * still recognized, then retries only gateway, messenger or IO failures. Example: a
     * RuntimeException wrapping an IOException is retried after nextDelay ms, while an error whose
     * cause matches none of these is passed on as the original error and ends the update.
     */
    private Observable<?> shouldRetry(final Throwable error) {
        Throwable clearedError = error;

        if (error instanceof RuntimeException) {
            clearedError = error.getCause();
        }

        if (clearedError instanceof GatewayException
                || clearedError instanceof MessengerException
                || clearedError instanceof IOException) {

            long retryDelay = retryPolicy.nextDelay();

            Logger2.warn(TAG, "Retrying sending time zone, delayed by: " +
                    String.valueOf(retryDelay));

            // The emitted object is ignored; only its arrival, delayed on timeoutScheduler,
            // triggers the resubscription.
            return Observable.just(new Object())
                    .delay(retryDelay, TimeUnit.MILLISECONDS, timeoutScheduler);
        } else {
            return Observable.error(error);
        }
    }

    /**
     * enabled is unboxed, so it must not be null. Both callbacks run on the main thread, and the
     * view call in onCrashTrackingError is made only while a view is attached.
     */
    public final void setCrashTrackingEnabled(final Boolean enabled) {
        // The analytics event is recorded before the change is applied, so it is counted even if
        // applying fails. This subscription is not kept in subscriptions, so detachView does not
        // cancel it.
        String action = enabled ? "enable" : "disable";
        Analytics.trackEvent("crashtracking", action);
        Completable
                .fromAction(() -> applyCrashTracking(enabled))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> onCrashTrackingApplied(action, enabled),
                        e -> onCrashTrackingError(action, enabled, e)
                );
    }

    /**
     * Runs on io: sets the controller's loading state to the requested value, and registers or
     * deregisters the crash reporter only when the controller is a GuardedCrashReporter; any other
     * ResultHandler just gets setLoading.
     */
    private void applyCrashTracking(final Boolean enabled) {
        crashController.setLoading(enabled);

        if (crashController instanceof GuardedCrashReporter) {
            if (enabled) {
                ((GuardedCrashReporter) crashController).crashReporter.register();
            } else {
                ((GuardedCrashReporter) crashController).crashReporter.deregister();
            }
        }
    }

    /**
     * Disabling also clears the stored crash tracking choice; enabling leaves it unchanged.
     */
    private void onCrashTrackingApplied(String action, Boolean enabled) {
        Logger2.debug2(TAG, "Crash tracking " + action + "d");
        if (!enabled) {
            crashTracker.resetCrashTrackingChoice();
        }
    }

    /**
     * Logs, shows the matching error if a view is still attached, and sets loading to !enabled to
     * revert what applyCrashTracking set. Example: a failed enable logs "Failed to enable Crash
     * Tracker.", shows the enable error and calls setLoading(false).
     */
    private void onCrashTrackingError(final String action,
                                      final Boolean enabled,
                                      final Throwable throwable) {

        Logger2.error(TAG, "Failed to " + action + " Crash Tracker.", throwable);
        int stringResource;
        if (enabled) {
            stringResource = StringRes.msg_settings_crash_tracking_enable_error;
        } else {
            stringResource = StringRes.msg_settings_crash_tracking_disable_error;
        }
        if (isViewAttached()) {
            requireView().showError(stringResource);
        }
        crashController.setLoading(!enabled);
    }

    /**
     * Reads the string through the attached view, so it throws IllegalStateException when detached
     * and declares Resources.NotFoundException for an unknown id.
     */
    private String getText(int resId) throws Resources.NotFoundException {
        return requireView().getString(resId);
    }
}
