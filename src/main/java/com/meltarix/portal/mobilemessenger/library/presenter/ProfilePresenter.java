/*
 * Drives the profile screen: loadProfile connects the profile service, then reads the current user
 * id and uses it to fetch and show the localized phone number, the nickname and the formatted time
 * zone, and opens a fragment with the id when the free message id entry is clicked. Nickname
 * editing runs in rounds: a nickname click plus the loaded nickname opens the input, the first
 * Enter or back press saves the trimmed text through the service, and the end of that save opens
 * the next round. Cancel clicks feed cancelSignal, which stops a running save. detachView clears
 * only viewSubscriptions, and detach unsubscribes only the save.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

import android.content.Context;
import android.view.KeyEvent;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.sync.Localizer;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.view.ProfileView;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ProfilePresenter extends MvpBasePresenter implements Detachable {
    static final String TAG = "e";

    /**
     * Passes only Enter key events; it is used both as the argument to keyEvents and as the filter
     * after it.
     */
    private final Func1<KeyEvent, Boolean> keyEventFilter = ProfilePresenter::isSubmitKey;
    /**
     * Trims surrounding whitespace, so " bob " and "bob" count as the same text for
     * distinctUntilChanged.
     */
    private final Func1<String, String> trimmer = String::trim;

    final UserProfile profileRepository;
    final Localizer nicknameUpdater;
    public final ServiceConnection profileService;
    /**
     * Application context of the constructor's argument; used only to connect the profile service.
     */
    private final Context appContext;
    /**
     * Fixed at 5 in the constructor; bounds each nickname save, in seconds.
     */
    private final long timeoutSeconds;
    private final DateFormatter timeZoneMapper;
    /**
     * Holds the data, click and nickname-edit chains; no method of this class clears it, so these
     * chains outlive detachView.
     */
    public CompositeSubscription subscriptions;
    /**
     * Holds only the cancel-click forwarding; cleared on each detachView and filled again by
     * subscribeViewEvents.
     */
    public CompositeSubscription viewSubscriptions;
    /**
     * The running nickname save; saveNickname replaces it and first unsubscribes an earlier one
     * that is still active, and loadProfile checks it so that no new edit round opens while a save
     * runs.
     */
    private Subscription nicknameSubscription;
    /**
     * An item from it ends the running save through takeUntil, and an error fails that save; as a
     * PublishSubject it keeps no past items, so a click before a save starts has no effect on that
     * save.
     */
    PublishSubject<Void> cancelSignal;

    public ProfilePresenter(UserProfile profileRepository,
            Localizer nicknameUpdater,
            ServiceConnection profileService,
            Context appContext,
            DateFormatter timeZoneMapper) {
        this.profileRepository = profileRepository;
        this.nicknameUpdater = nicknameUpdater;
        this.profileService = profileService;
        this.appContext = appContext.getApplicationContext();
        this.timeoutSeconds = 5;
        this.timeZoneMapper = timeZoneMapper;
        this.subscriptions = new CompositeSubscription();
        this.viewSubscriptions = new CompositeSubscription();
        this.cancelSignal = PublishSubject.create();
    }

    // Key code 66 is KEYCODE_ENTER
    private static Boolean isSubmitKey(KeyEvent keyEvent) {
        return keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }

    public final void loadProfile() {
        // Connects before the first chain, which takes the user id once, fetches the phone number
        // on io, localizes it with the view's resources on the main thread, shows it and then
        // starts listening for phone clicks.
        profileService.connect(appContext);

        // Show phone Number

        subscriptions.add(sharedUserObservable()
                .take(1)
                .toSingle()
                .flatMap(profileRepository::getPhoneNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(phoneNumber -> createNicknameUpdate(phoneNumber))
                .subscribe(nickname -> showDisplayName(nickname), throwable -> logPhoneNumberError(throwable)
                ));

        // Observable.just captures isViewAttached() now, so the filter drops this chain if no view
        // was attached when loadProfile ran; otherwise each let-through free message id click
        // opens a fragment.
        subscriptions.add(Observable.just(isViewAttached())
                .filter(ProfilePresenter::identity)
                .flatMap(unused -> createCombinedStream(unused))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(freemessageId -> showNickname(freemessageId), throwable -> logFreemessageIdError(throwable)
                ));

        // Opens a nickname edit round only when no save is active; otherwise the running save's
        // doAfterTerminate opens it.
        if (nicknameSubscription == null || nicknameSubscription.isUnsubscribed()) {
            loadTimeZone();
        }

        // The chain after this reads the time zone for the user id, formats it with timeZoneMapper
        // and shows it through showPhoneNumber, or shows null on failure.
        subscribeViewEvents();

        // Show time zone

        subscriptions.add(sharedUserObservable()
                .take(1)
                .toSingle()
                .flatMap(profileRepository::getTimezone)
                .map(timeZoneMapper::format)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timeZone -> showPhoneNumber(timeZone), throwable -> onTimeZoneError(throwable)));


    }

    /**
     * The Boolean is ignored. combineLatest emits only once the user id has arrived, then emits
     * that id again for each click passed by throttleFirst, which lets the first click through and
     * drops the rest within 300 ms. Example: clicks at 0, 100 and 400 ms open the fragment twice.
     */
    private Observable<String> createCombinedStream(Boolean unused) {
        return Observable.combineLatest(sharedUserObservable()
                .subscribeOn(Schedulers.io()), requireView().freeMessageIdClicks()
                .throttleFirst(300L, TimeUnit.MILLISECONDS), ProfilePresenter::passNickname);
    }

    /**
     * Opens a fragment with the value it gets, which here is the current user id.
     */
    private void showNickname(String nick) {
        requireView().openFragment(nick);
    }

    private static void logFreemessageIdError(Throwable throwable) {
        Logger2.warn(TAG, "Error on my user freemessage id click", throwable);
    }

    /**
     * Shows the formatted time zone; it does nothing if the view went away while the fetch ran.
     */
    private void showPhoneNumber(String phoneNumber) {
        if (!isViewAttached()) {
            return;
        }

        requireView().showTimeZone(phoneNumber);
    }

    /**
     * Shows null in the time zone field if a view is attached, then logs the failure.
     */
    private void onTimeZoneError(Throwable error) {
        if (isViewAttached()) {
            requireView().showTimeZone(null);
        }
        Logger2.warn(TAG, "Failed to load timeZone", error);
    }

    /**
     * Throws IllegalStateException when no view is attached, so async callbacks check
     * isViewAttached before calling it.
     */
    @Nonnull
    private ProfileView requireView() {
        final ProfileView view = (ProfileView) super.getView();
        if (view == null) {
            throw new IllegalStateException("View is not attached!");
        }
        return view;
    }

    /**
     * Cancels only the nickname save; the other chains in subscriptions stay subscribed.
     */
    @Override
    public final void detach() {
        if (this.nicknameSubscription != null) {
            this.nicknameSubscription.unsubscribe();
        }
    }

    /**
     * Returns a failed Single instead of throwing when the view is gone, so the failure reaches
     * logPhoneNumberError.
     */
    private Single<String> createNicknameUpdate(String phoneNumber) {
        if (!isViewAttached()) {
            return Single.error(new IllegalStateException("View is not attached!"));
        }

        return nicknameUpdater.localize(requireView().getContext().getResources(), phoneNumber);
    }

    /**
     * Shows the localized phone number, then subscribes to phone clicks; with a 300 ms debounce,
     * registration opens only after 300 ms with no further click, so a burst of taps opens it
     * once.
     */
    private void showDisplayName(String nickname) {
        if (!isViewAttached()) {
            return;
        }

        requireView().showPhoneNumber(nickname);

        subscriptions.add(requireView().phoneClicks()
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(unused -> onPhoneClicked(unused), throwable -> logPhoneClickError(throwable)));
    }

    private static void logPhoneNumberError(Throwable throwable) {
        Logger2.warn(TAG, "Failed to load phone number", throwable);
    }

    /**
     * Starts one edit round: fetchPhoneNumber loads and shows the nickname, and combineLatest
     * waits for both that nickname and a debounced nickname click before take(1) hands the
     * nickname to initNickname. With no view attached, nicknameClicks is empty, so combineLatest
     * completes without emitting and no round opens.
     */
    private void loadTimeZone() {
        final Subscription tzSubscription = Observable.combineLatest(
                nicknameClicks(),
                fetchPhoneNumber().toObservable(),
                ProfilePresenter::secondString)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(phoneNumber -> initNickname(phoneNumber), throwable -> logNicknameError(throwable));

        subscriptions.add(tzSubscription);
    }

    /**
     * Saves the trimmed text current at the first Enter/save trigger; a trigger before any text
     * emission is dropped by combineLatest. Only repeats in a row are dropped, so a text typed
     * again after an edit is still the one saved.
     */
    private void initNickname(String firstName) {
        if (!isViewAttached()) {
            return;
        }

        requireView().showNicknameInput(firstName);

        // The text stream is the first input, so firstString returns the text. merge lets either
        // Enter or back trigger the save, and take(1) ends the round after one save, so the next
        // round starts from onUpdateTerminated.
        Subscription nicknameSubscription = Observable.combineLatest(
                requireView().nicknameChanges().map(trimmer).distinctUntilChanged(),
                Observable.merge(
                        requireView().keyEvents(keyEventFilter)
                                .filter(keyEventFilter)
                                .map(ProfilePresenter::keyEventToVoid),
                        requireView().backPressEvents()), ProfilePresenter::firstString)
                .take(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(nickname -> saveNickname(nickname), throwable -> onNicknameTriggerError(throwable));

        subscriptions.add(nicknameSubscription);
    }

    private static void logNicknameError(Throwable throwable) {
        Logger2.warn(TAG, "Failed to load nickname", throwable);
    }

    /**
     * Reads the nickname for the current user id on io, shows it on the main thread as a side
     * effect and passes it on to loadTimeZone's combineLatest.
     */
    private Single<String> fetchPhoneNumber() {
        return sharedUserObservable().take(1)
                .toSingle()
                .flatMap(profileRepository::getNickname)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(nickname -> showTimeZone(nickname));
    }

    private void showTimeZone(String nickname) {
        if (!isViewAttached()) {
            return;
        }

        requireView().showNickname(nickname);
    }

    /**
     * Each call builds a new shared stream, so separate callers each make their own
     * getCurrentUserId lookup; share only joins subscribers of the same returned instance.
     */
    private Observable<String> sharedUserObservable() {
        return profileRepository.getCurrentUserId()
                .toObservable()
                .share();
    }

    private void onPhoneClicked(Void unused) {
        if (!isViewAttached()) {
            return;
        }

        requireView().openRegistration();
    }

    private static void logPhoneClickError(Throwable throwable) {
        Logger2.warn(TAG, "Error on phone click", throwable);
    }

    /**
     * A click is passed on only after 300 ms with no further click; the stream is empty when
     * detached.
     */
    private Observable<Void> nicknameClicks() {
        if (!isViewAttached()) {
            return Observable.empty();
        }

        return requireView().nicknameClicks().debounce(300L, TimeUnit.MILLISECONDS);
    }

    /**
     * Shows progress if it can, drops any earlier save still running, then updates the profile
     * with the nickname and the user id. A cancel click completes the save through takeUntil, and
     * no result within 5 s fails it with a timeout. doAfterTerminate comes after observeOn, so
     * onUpdateTerminated runs on the main thread after either outcome.
     */
    private void saveNickname(String nickname) {
        if (isViewAttached()) {
            requireView().showProgressDialog(StringRes.msg_editprofile_nickanme_updating);
        }

        if (this.nicknameSubscription != null && !this.nicknameSubscription.isUnsubscribed()) {
            this.nicknameSubscription.unsubscribe();
        }

        final Observable<Profile> profileObservable = sharedUserObservable().flatMap(freemessageId -> updateProfile(nickname, freemessageId));

        this.nicknameSubscription = profileObservable.takeUntil(this.cancelSignal)
                .timeout(this.timeoutSeconds, TimeUnit.SECONDS, Schedulers.computation())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> onUpdateTerminated())
                .subscribe(
                        profile -> onNicknameSaved(profile),
                        throwable -> onNicknameSaveError(throwable)
                );
    }

    /**
     * Opens the edit round again while a view is attached, so a failed trigger does not leave
     * editing unavailable.
     */
    private void onNicknameTriggerError(Throwable throwable) {
        Logger2.warn(TAG, "Error on getting nickname update trigger", throwable);

        if (isViewAttached()) {
            loadTimeZone();
        }
    }

    private Observable<Profile> updateProfile(String nickname, String freemessageId) {
        return this.profileService.updateProfile(nickname, freemessageId).toObservable();
    }

    /**
     * Runs after success, error, timeout or cancel, but not after detach unsubscribes the save; it
     * opens the next edit round while a view is attached.
     */
    private void onUpdateTerminated() {
        Logger2.info2(TAG, "Update profile stream terminated");

        if (isViewAttached()) {
            loadTimeZone();
        }
    }

    private void onNicknameSaved(Profile profile) {
        Logger2.debug2(TAG, "Profile nickname updated: " + profile.getNickname());

        if (isViewAttached()) {
            requireView().hideProgressDialog();
        }
    }

    private void onNicknameSaveError(Throwable throwable) {
        Logger2.warn(TAG, "Failed to update to new nickname", throwable);

        if (isViewAttached()) {
            requireView().hideProgressDialog();
            requireView().showMessage(StringRes.msg_editprofile_nickname_update_error);
        }
    }

    /**
     * Forwards cancel clicks into cancelSignal, and an error from the click stream as well. Both
     * onViewAttached and loadProfile call it, so one view can have two forwarding subscriptions
     * until detachView clears them.
     */
    private void subscribeViewEvents() {
        if (!isViewAttached()) {
            return;
        }

        Subscription editedTextSubscription = requireView().cancelClicks().subscribe(v -> emitClick(v), e -> emitError(e));
        this.viewSubscriptions.add(editedTextSubscription);
    }

    private void emitClick(Void aVoid) {
        this.cancelSignal.onNext(aVoid);
    }

    private void emitError(Throwable e) {
        this.cancelSignal.onError(e);
    }

    /**
     * Attaching subscribes the new view's cancel clicks, since detachView cleared the earlier
     * ones.
     */
    public final void onViewAttached(ProfileView profileView) {
        super.attachView(profileView);
        subscribeViewEvents();
    }

    @Override
    public final void detachView(boolean retainInstance) {
        this.viewSubscriptions.clear();
        super.detachView(retainInstance);
    }

    /**
     * Combiner that keeps the text and ignores the trigger.
     */
    private static String firstString(String first, Void second) {
        return first;
    }

    /**
     * Combiner that keeps the loaded nickname and ignores the click.
     */
    private static String secondString(Void first, String second) {
        return second;
    }

    /**
     * Throws instead of returning null when detached.
     */
    @Nonnull
    @Override
    public final MvpView getView() {
        return requireView();
    }

    @Override
    public final void attachView(MvpView mvpView) {
        onViewAttached((ProfileView)mvpView);
    }

    /**
     * Turns a key event into a Void item so it can merge with back press events.
     */
    private static Void keyEventToVoid(KeyEvent arg) {
        return null;
    }

    /**
     * Used as a filter: passes the attach flag through unchanged, so only true continues.
     */
    private static Boolean identity(Boolean obj) {
        return obj;
    }

    private static String passNickname(String first, Void second) {
        return first;
    }
}
