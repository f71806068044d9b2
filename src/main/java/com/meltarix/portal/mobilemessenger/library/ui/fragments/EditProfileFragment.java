/*
 * Shows the signed-in user's own profile and lets them edit the nickname and picture, working as
 * the view half of an injected ProfilePresenter. The presenter is attached once the views are
 * bound in onViewCreated, asked to load the profile in onResume, has its subscriptions cleared in
 * onPause and is detached in onDestroyView. Data comes back through the ProfileView callbacks
 * (show…, onProfileUpdated, onLoadingChanged), and user input goes out as Rx observables built
 * from clicks, keys, text changes, dialog cancels and back presses. Picture actions are delegated
 * to a tagged ProfilePictureFragment. A listener on the collapsing app bar switches the title and
 * back arrow between white and theme colours.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextWatcher;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.injection.ServiceModule;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfilePresenter;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.misc.AppBarStateListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;
import com.meltarix.portal.mobilemessenger.library.view.ProfileView;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Back presses reach this fragment through Checkable.isChecked(), which turns them into
 * backPressSubject events rather than handling them itself.
 */
public class EditProfileFragment extends BoundFragment
    implements DialogInterface.OnCancelListener, ProfilePictureFragment.PictureListener, Checkable, ProfileView {

    static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Found or created in onCreate. All four picture click handlers (image, placeholder, overlay
     * and fab) forward to its onPictureButtonClick().
     */
    ProfilePictureFragment pictureActionsFragment;

    CoordinatorLayout coordinatorLayout;
    /**
     * Set transparent when a real picture loads and tinted with the emotional background colour
     * when the placeholder is shown.
     */
    RelativeLayout imageBackground;
    ImageView userImage;
    ImageView userImageOverlay;
    // placeholder image is not part of every layout
    ImageView placeholderImage;

    TextView phoneText;
    TextView nicknameText;
    EditText nicknameInput;
    TextView timeZoneText;
    View timeZoneLayout;
    AppBarLayout appBarLayout;
    FloatingActionButton pictureFab;
    CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;
    /**
     * Looked up by the same id as the view that onViewCreated gives a round, clipped background,
     * so the loading indicator appears as a circle.
     */
    private ProgressBar progressBar;
    /**
     * May be absent from the layout, in which case freeMessageIdClicks() returns an error
     * observable.
     */
    private LinearLayout freeMessageIdLayout;

    /**
     * Created in onCreate rather than with the view, so the observable from cancelClicks() stays
     * the same across view recreation. As a PublishSubject it only delivers events that happen
     * while someone is subscribed.
     */
    private PublishSubject<Void> cancelSubject;
    /**
     * Fed by isChecked() and exposed through backPressEvents(). Like cancelSubject, it lives for
     * the whole fragment rather than the view.
     */
    private PublishSubject<Void> backPressSubject;

    /**
     * Only its picasso field is used here, to load the profile picture and the overlay images.
     */
    @Inject
    public ChatImageLoader profileNavigator;
    /**
     * Handed to LibRegistrationActivity.createIntent in openRegistration().
     */
    @Inject
    @javax.inject.Named("registrationActivityClass")
    public Class<? extends androidx.appcompat.app.AppCompatActivity> loginActivityClass;
    /**
     * The activity started by openFragment() to host the free message id screen.
     */
    @Inject
    @javax.inject.Named("profileActivityClass")
    public Class<? extends androidx.appcompat.app.AppCompatActivity> fragmentActivityClass;
    /**
     * Attached in onViewCreated, loaded in onResume, cleared in onPause and detached in
     * onDestroyView; every ProfileView callback in this class is meant for it.
     */
    @Inject
    public ProfilePresenter profileEditHelper;
    @Inject
    public InputMethodManager inputMethodManager;
    /**
     * get() is called on an io thread from onViewCreated, so building the detector does not block
     * the main thread.
     */
    @Inject
    public Provider<EmojiDetector> emojiDetectorProvider;
    @Inject
    public DateFormatter presenter;
    /**
     * Unsubscribed in onDestroyView so that a detector arriving late does not attach watchers to
     * views that are gone.
     */
    private Subscription emojiSubscription;
    /**
     * Registered only between onResume and onPause. It keeps the title and arrow colours readable
     * as the bar collapses over the header image and expands again.
     */
    private final AppBarLayout.OnOffsetChangedListener appBarListener = new AppBarStateListener() {
        // True from a collapse until the first later offset that is partly expanded, so the white
        // colours are restored only once per collapse.
        private boolean scheduledScroll;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The base class sees every offset before the colour check below runs.
            super.onOffsetChanged(appBarLayout, verticalOffset);
            // Requires the bar to be scrolled up but not fully collapsed. For example, with a
            // scroll range of 300: an offset of -120 passes (300 > 120) and the colours turn
            // white; -300 fails; and 0 (fully expanded) also fails, because the offset is not
            // negative.
            if (scheduledScroll && verticalOffset < 0 && appBarLayout.getTotalScrollRange() > Math.abs(verticalOffset)) {
                applyBarColors(false);
                scheduledScroll = false;
            }
        }

        @Override
        public final void onStateChanged(int state) {
            // Collapsing applies the collapsed title and arrow colours and arms scheduledScroll,
            // so a later partial expand in onOffsetChanged() can switch them back to white.
            if (state == AppBarState.COLLAPSED) {
                scheduledScroll = true;
                applyBarColors(true);
            }
        }

        // When collapsed, the title takes navigationBarTitleColor and the arrow
        // navigationBarTintColor; otherwise both are white. The cast below assumes the host is an
        // AppCompatActivity.
        private void applyBarColors(boolean isCollapsed) {
            // This returns early when getActivity() is null, so a late offset callback changes nothing.
            if (getActivity() == null) {
                return;
            }
            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Despite its name, this holds a resolved colour value from getThemeColor, which
                // is then used directly as the arrow tint.
                final int baseColourId = MessengerUtils.getThemeColor(getActivity(), AppResources.Attr.navigationBarTintColor);
                applyTitleColor(actionBar,
                    isCollapsed ? MessengerUtils.getThemeColor(getActivity(), AppResources.Attr.navigationBarTitleColor)
                        : Color.WHITE);
                applyNavigationIconTint(actionBar, isCollapsed ? baseColourId : Color.WHITE);
            }
        }
    };
    /**
     * Set only by applyAppBarScroll after it has actually scrolled, which limits the automatic
     * partial scroll to one per fragment instance.
     */
    private boolean appBarScrolled = false;

    /**
     * Injection runs first because onViewCreated and onResume use the injected fields.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessengerLibrary.INSTANCE.getComponent()
            .addModule(new ServiceModule())
            .inject(this);

        // find or create the fragment holding the profile picture actions
        final androidx.fragment.app.FragmentManager manager = getParentFragmentManager();
        String tag = "ProfilePictureActions";
        ProfilePictureFragment fragment = (ProfilePictureFragment) manager.findFragmentByTag(tag);
        // When the activity is recreated, the manager still holds the tagged fragment, so reusing
        // it avoids adding a second copy. commitAllowingStateLoss lets the add go through even
        // after state has been saved, accepting that it may be lost.
        if (fragment == null) {
            fragment = new ProfilePictureFragment();
            manager.beginTransaction()
                .add(fragment, tag)
                .commitAllowingStateLoss();
        }
        // Reassigned on every onCreate, including when the fragment was found rather than created,
        // so callbacks reach the current instance. The weak reference keeps the picture fragment
        // from holding this fragment in memory.
        fragment.listenerRef = new WeakReference<>(this);
        pictureActionsFragment = fragment;

        cancelSubject = PublishSubject.create();

        backPressSubject = PublishSubject.create();
    }

    @Override
    public final View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the fragment manager adds the view to
        // the container itself.
        return inflater.inflate(AppResources.Layout2.fragment_edit_profile, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(AppResources.Id.profile_edit_coordinator_layout);

        imageBackground = (RelativeLayout) view.findViewById(AppResources.Id.user_edit_image_background);
        userImage = (ImageView) view.findViewById(AppResources.Id.user_edit_image);
        userImageOverlay = (ImageView) view.findViewById(AppResources.Id.user_edit_overlay);
        placeholderImage = (ImageView) view.findViewById(AppResources.Id.user_edit_image_placeholder);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(
            AppResources.Id.profile_collapsing_edit_toolbar);
        appBarLayout = (AppBarLayout) view.findViewById(AppResources.Id.profile_edit_appbar);
        toolbar = (Toolbar) view.findViewById(AppResources.Id.toolbar);

        // The toolbar becomes the action bar only when the host is an AppCompatActivity. In
        // portrait, the title and arrow start white over the expanded header; in any other
        // orientation they start with the theme navigation colours.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof androidx.appcompat.app.AppCompatActivity)) {
            androidx.appcompat.app.AppCompatActivity compatActivity = (androidx.appcompat.app.AppCompatActivity) activity;
            compatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            applyNavigationIconTint(actionBar, isPortrait() ? Color.WHITE : MessengerUtils.getThemeColor(getActivity(),
                AppResources.Attr.navigationBarTintColor));
            applyTitleColor(actionBar, isPortrait() ? Color.WHITE : MessengerUtils.getThemeColor(getActivity(),
                AppResources.Attr.navigationBarTitleColor));
        }

        // This listener is never removed, so the scrim trigger is recomputed on every layout pass
        // as the toolbar height changes. For example, a toolbar 56 px tall gives a trigger of 57
        // px.
        view.getViewTreeObserver()
            .addOnGlobalLayoutListener(() -> {
                updateScrimTrigger();
            });

        // clicks at image, placeholder and overlay open the picture actions
        userImage.setOnClickListener(this::onImagePictureClick);
        // Both views may be missing from some layouts, hence the null checks before wiring their
        // clicks.
        if (placeholderImage != null) {
            placeholderImage.setOnClickListener(this::onPlaceholderClick);
        }
        if (userImageOverlay != null) {
            userImageOverlay.setOnClickListener(this::onOverlayClick);
        }

        // round progress bar
        View progress = view.findViewById(AppResources.Id.progressBar);
        // The second layer draws over the first and is inset by margin_xsmall on each side. For
        // example, a 48 px view with 4 px padding shows a 40 px inner circle in the background
        // colour, ringed by 4 px of the placeholder icon colour.
        ShapeDrawable placeholder = new ShapeDrawable(new OvalShape());
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        DrawableUtils.tint(placeholder,
            MessengerUtils.getThemeColor(getContext(), AppResources.Attr.modalPlaceholderIconColor));
        DrawableUtils.tint(background,
            MessengerUtils.getThemeColor(getContext(), AppResources.Attr.modalPlaceholderIconBackgroundColor));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
            placeholder, background
        });
        int padding = getResources()
            .getDimensionPixelSize(AppResources.Dimen.margin_xsmall);
        layerDrawable.setLayerInset(1, padding, padding, padding, padding);
        androidx.core.view.ViewCompat.setBackground(progress, layerDrawable);
        // A one-shot listener: it clips the progress view to a circle using its measured width
        // once layout is done, then removes itself.
        view.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = progress.getWidth();
                    MessengerUtils.setClipToCircle(progress, width);
                    view.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
                }
            });

        pictureFab = view.findViewById(AppResources.Id.edit_profile_picture_fab);
        pictureFab.setOnClickListener(this::onEditPictureClick);

        // One tinted edit icon instance is set as the end drawable on both the phone and nickname
        // text views.
        Drawable imageDrawable = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), AppResources.DrawableRes.ic_edit_small, null);
        Drawable editIcon = DrawableUtils.tint(imageDrawable,
            MessengerUtils.getThemeColor(getContext(), AppResources.Attr.iconTintColor));

        phoneText = (TextView) view.findViewById(AppResources.Id.user_info_phone);
        phoneText.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);

        nicknameText = (TextView) view.findViewById(AppResources.Id.user_info_nickname);
        nicknameText.setCompoundDrawablesWithIntrinsicBounds(null, null, editIcon, null);
        nicknameText.setHint(AppResources.StringRes.msg_editprofile_nickname_hint);

        nicknameInput = (EditText) view.findViewById(AppResources.Id.user_info_nickname_input);

        timeZoneText = (TextView) view.findViewById(AppResources.Id.user_info_time_zone);

        progressBar = (ProgressBar) view.findViewById(AppResources.Id.progressBar);

        timeZoneLayout = view.findViewById(AppResources.Id.user_info_time_zone_layout);

        freeMessageIdLayout = view.findViewById(AppResources.Id.my_freemessage_id);

        // emoji detection
        emojiSubscription = Observable.<EmojiDetector>fromCallable(this::getEmojiDetector)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::attachEmojiWatchers, EditProfileFragment::logEmojiLoadFailure);

        // Comes after every view lookup, so any presenter callback made during attach finds all
        // the view fields set.
        profileEditHelper.attachView(this);
    }

    /**
     * The trigger is one pixel above the toolbar height, so the scrim switches once the visible
     * part of the collapsing layout shrinks to about the toolbar itself.
     */
    private void updateScrimTrigger() {
        if (collapsingToolbar != null) {
            collapsingToolbar.setScrimVisibleHeightTrigger(toolbar.getHeight() + 1);
        }
    }

    /**
     * Builds a fresh span over the full title on each call; SPAN_INCLUSIVE_INCLUSIVE covers the
     * whole string from 0 to its length.
     */
    final void applyTitleColor(ActionBar actionbar, int titleColor) {
        CharSequence title = getString(AppResources.StringRes.msg_editprofile_title);
        final SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(titleColor), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionbar.setTitle(s);
    }

    /**
     * The compatActivity parameter is in fact the ActionBar. A new back arrow drawable is loaded
     * and tinted on each call before being set as the up indicator.
     */
    final void applyNavigationIconTint(ActionBar compatActivity, int tintColor) {
        Drawable backArrow = androidx.core.content.ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_arrow_back);
        Drawable tinted = DrawableUtils.tint(backArrow, tintColor);
        compatActivity.setHomeAsUpIndicator(tinted);
    }

    /**
     * Only ORIENTATION_PORTRAIT counts; landscape and undefined orientations both return false.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void onEditPictureClick(View view) {
        pictureActionsFragment.onPictureButtonClick();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The listener is added here and removed in onPause(), so bar colours only react while the
        // fragment is between these two calls.
        appBarLayout.addOnOffsetChangedListener(appBarListener);

        // Recorded on every resume, so returning to this screen counts as another page view.
        Analytics.trackPageView("ownprofile");

        // Called on every resume. Since onPause clears the presenter's subscriptions, this is what
        // restarts profile loading after the screen comes back.
        profileEditHelper.loadProfile();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Paired with the add in onResume, so the bar listener never stays registered while the
        // fragment is paused.
        appBarLayout.removeOnOffsetChangedListener(appBarListener);

        Logger2.debug2(TAG, "onPause");
        ProfilePresenter helper = profileEditHelper;
        // While paused, pending presenter actions and subscriptions are dropped. onResume() starts over
        // by calling loadProfile again.
        helper.viewSubscriptions.clear();
        helper.subscriptions.clear();
    }

    /**
     * Always returns false after emitting. Any reaction to the back press is up to whoever
     * subscribes to backPressEvents().
     */
    @Override
    public final boolean isChecked() {
        Logger2.debug2(TAG, "On back pressed");
        backPressSubject.onNext(null);
        return false;
    }

    @Override
    public final void finishScreen() {
        // Assumes the fragment is still attached; getActivity() is used without a null check.
        getActivity().finish();
    }

    @Override
    public final void showPhoneNumber(@Nonnull String number) {
        phoneText.setText(number);
    }

    /**
     * An empty or null time zone hides the whole row instead of showing a blank value.
     */
    @Override
    public final void showTimeZone(String timeZone) {
        if (!TextUtils.isEmpty(timeZone)) {
            timeZoneText.setText(timeZone);
        } else {
            timeZoneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches from edit mode back to display mode, then hides the keyboard using the input's
     * window token, since the input is the view that had the keyboard.
     */
    @Override
    public final void showNickname(@Nonnull String nickname) {
        nicknameInput.setVisibility(View.GONE);
        nicknameText.setVisibility(View.VISIBLE);
        nicknameText.setText(nickname);

        inputMethodManager.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
    }

    /**
     * Focus is requested before showSoftInput because the keyboard attaches to the focused view.
     * The cursor is then put after the text: for example, "Ann" gives a selection at 3.
     */
    @Override
    public final void showNicknameInput(@Nonnull String nickname) {
        nicknameText.setVisibility(View.GONE);
        nicknameInput.setVisibility(View.VISIBLE);

        nicknameInput.setText(nickname);
        nicknameInput.requestFocus();
        inputMethodManager.showSoftInput(nicknameInput, InputMethodManager.SHOW_IMPLICIT);

        nicknameInput.setSelection(nickname.length());
    }

    @Nonnull
    @Override
    public final Observable<Void> nicknameClicks() {
        // getView() is null before the view exists or after it is gone. Callers then get an error
        // observable instead of an exception.
        final View rootView = getView();
        if (rootView == null) {
            return Observable.error(new IllegalStateException("Root view is not available!"));
        }
        // The id looked up here is the same one nicknameText was bound to in onViewCreated.
        return com.jakewharton.rxbinding.view.RxView.clicks(rootView.findViewById(AppResources.Id.user_info_nickname));
    }

    /**
     * The handled predicate decides which key events the input consumes; RxBinding emits the
     * events it accepts.
     */
    @Nonnull
    @Override
    public final Observable<KeyEvent> keyEvents(Func1<KeyEvent, Boolean> handled) {
        EditText input = nicknameInput;
        return com.jakewharton.rxbinding.view.RxView.keys(input, handled);
    }

    /**
     * Events whose editable is null are filtered out first, so textOf never dereferences null.
     */
    @Nonnull
    @Override
    public final Observable<String> nicknameChanges() {
        EditText input = nicknameInput;
        return com.jakewharton.rxbinding.widget.RxTextView.afterTextChangeEvents(input)
            .filter(EditProfileFragment::hasText)
            .map(EditProfileFragment::textOf);
    }

    private static Boolean hasText(com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent event) {
        return event.editable() != null;
    }

    private static String textOf(com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent event) {
        return event.editable().toString();
    }

    /**
     * When the fragment has no view, nothing is shown. A duration of -1 is Snackbar.LENGTH_SHORT,
     * and styling is applied through MessengerUtils.styleSnackbar.
     */
    @Override
    public final void showMessage(int textId) {
        View view = getView();
        if (view != null) {
            final Snackbar snackbar = Snackbar.make(view, textId, -1);
            MessengerUtils.styleSnackbar(snackbar, getContext());
        }
    }

    /**
     * The "PDialog" tag is what hideProgressDialog() searches for. This fragment is set as the
     * dialog's target fragment.
     */
    @Override
    public final void showProgressDialog(int messageId) {
        androidx.fragment.app.DialogFragment newFragment = ProgressDialogFragment.newInstance(getResources().getString(messageId));
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getParentFragmentManager(), "PDialog");
    }

    @Override
    public final void hideProgressDialog() {
        // Dismisses only the dialog found under the tag, and does nothing if none is showing.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) getParentFragmentManager().findFragmentByTag("PDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Each dialog cancel becomes a null emission on cancelSubject, which reaches the presenter
     * through cancelClicks().
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelSubject.onNext(null);
    }

    @Override
    public final Observable<Void> cancelClicks() {
        return this.cancelSubject.asObservable();
    }

    @Nonnull
    @Override
    public final Observable<Void> phoneClicks() {
        // phoneText is set in onViewCreated and not cleared afterwards, so this error case only
        // covers calls made before the first view has been bound.
        if (phoneText == null) {
            return Observable.error(new IllegalStateException("Root view is not available!"));
        }
        return com.jakewharton.rxbinding.view.RxView.clicks(phoneText);
    }

    @Nonnull
    @Override
    public final Observable<Void> freeMessageIdClicks() {
        if (freeMessageIdLayout == null) {
            return Observable.error(new IllegalStateException("View is not available!"));
        }
        return com.jakewharton.rxbinding.view.RxView.clicks(freeMessageIdLayout);
    }

    @Override
    public final void openRegistration() {
        Intent intent = LibRegistrationActivity.createIntent(loginActivityClass, getContext());
        startActivity(intent);
    }

    /**
     * The url is packed into arguments by FreeMessageIdFragment.createArguments and passed with
     * the "bFragmentType" and "bFragmentExtras" extras that the host activity reads.
     */
    @Override
    public final void openFragment(@Nonnull String url) {
        Bundle bundle = FreeMessageIdFragment.createArguments(url);
        Intent intent = new Intent(getContext(), fragmentActivityClass);
        intent.putExtra("bFragmentType", 0);
        intent.putExtra("bFragmentExtras", bundle);
        startActivity(intent);
    }

    @Override
    public final Observable<Void> backPressEvents() {
        return backPressSubject.asObservable();
    }

    /**
     * The emoji load is stopped and the presenter detached before super.onDestroyView, while the
     * view fields still refer to live views.
     */
    @Override
    public final void onDestroyView() {
        if (emojiSubscription != null && !emojiSubscription.isUnsubscribed()) {
            emojiSubscription.unsubscribe();
        }
        // unbind
        profileEditHelper.detachView(false);
        super.onDestroyView();
    }

    private void onImagePictureClick(View view) {
        pictureActionsFragment.onPictureButtonClick();
    }

    private void onPlaceholderClick(View view) {
        pictureActionsFragment.onPictureButtonClick();
    }

    private void onOverlayClick(View view) {
        pictureActionsFragment.onPictureButtonClick();
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
        // Any loading state other than true hides the bar completely (GONE), so it takes no space.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Until userImage has a measured width and height, the picture is deferred to the next layout
     * pass. That listener runs once and then removes itself.
     */
    @Override
    public final void onProfileUpdated(Profile profile) {
        if (userImage.getWidth() > 0 && userImage.getHeight() > 0) {
            showProfilePicture(profile);
        } else {
            userImage.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showProfilePicture(profile);
                        userImage.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    }
                });
        }
    }

    /**
     * Three cases: a profile with a local picture file loads that file; otherwise layouts with a
     * placeholder show it; and layouts without one show ic_add_profile_image on userImage. A null
     * profile counts as having no picture.
     */
    final void showProfilePicture(Profile newProfile) {
        if (newProfile != null && newProfile.getPictureLocalFile() != null) {
            // show chosen picture
            loadProfilePicture(newProfile);
        } else if (placeholderImage != null) {
            // layout with placeholder
            showPlaceholderPicture();
        } else {
            // layout without placeholder
            userImage.setVisibility(View.VISIBLE);
            userImage.setImageResource(AppResources.DrawableRes.ic_add_profile_image);
        }
    }

    /**
     * Picasso loads the file without a fade, and PictureLoadCallback updates the fab and the entry
     * transition when the load ends. The overlay, transparent background and one-time app bar
     * scroll apply only to layouts that have a placeholder.
     */
    private void loadProfilePicture(Profile profile) {
        userImage.setVisibility(View.VISIBLE);
        // picture gets loaded
        com.squareup.picasso.RequestCreator pictureRequest = profileNavigator.picasso.load(profile.getPictureLocalFile());
        pictureRequest.noFade();
        pictureRequest.into(userImage, new PictureLoadCallback(this));
        if (placeholderImage != null) {
            placeholderImage.setVisibility(View.GONE);
            imageBackground.setBackgroundColor(Color.TRANSPARENT);
            com.squareup.picasso.RequestCreator overlayRequest = profileNavigator.picasso.load(AppResources.DrawableRes.profile_overlay);
            overlayRequest.noFade();
            overlayRequest.into(userImageOverlay, null);
            scheduleAppBarScroll(true);
        }
    }

    /**
     * Used both when there is no picture and when a picture fails to load. The fab takes the
     * secondary colour here, while a successful load gives it the primary colour. Passing false to
     * scheduleAppBarScroll means the bar is not scrolled in this case.
     */
    final void showPlaceholderPicture() {
        // Both getActivity() and isAdded() are checked, so the theme lookups and the call to
        // ActivityCompat.startPostponedEnterTransition never run without getActivity().
        if (getActivity() != null && isAdded()) { // nullable on configuration changes
            // fab as secondary color
            pictureFab.setBackgroundTintList(ColorStateList.valueOf(MessengerUtils.getThemeColor(getActivity(),
                AppResources.Attr.secondaryRoundButtonBackgroundColor)));
            userImage.setVisibility(View.INVISIBLE);
            androidx.core.app.ActivityCompat.startPostponedEnterTransition(getActivity());
            placeholderImage.setVisibility(View.VISIBLE);
            int backgroundId = MessengerUtils.getThemeResourceId(getActivity(),
                AppResources.Attr.emotionalBackgroundTintColor);
            int color = androidx.core.content.ContextCompat.getColor(getActivity(), backgroundId);
            imageBackground.setBackgroundColor(color);
            com.squareup.picasso.RequestCreator overlayRequest = profileNavigator.picasso.load(AppResources.DrawableRes.profile_overlay_empty);
            overlayRequest.noFade();
            overlayRequest.into(userImageOverlay, null);
            scheduleAppBarScroll(false);
        }
    }

    /**
     * Scrolls only when asked to and not yet done. Because appBarScrolled is set only after a real
     * scroll, a later picture load tries again if the first attempt found the bar unmeasured.
     */
    private void scheduleAppBarScroll(boolean watchInAppbar) {
        if (watchInAppbar && !appBarScrolled) {
            // scroll the app bar only once
            postAppBarScroll();
        }
    }

    /**
     * Posting to the app bar runs the scroll after the current layout work, when its height is
     * more likely to be known.
     */
    private void postAppBarScroll() {
        appBarLayout.post(this::applyAppBarScroll);
    }

    /**
     * The scroll is driven by calling the behavior's onNestedPreScroll with dy set to 17% of the
     * bar height, for example (int)(600 × 0.17) = 102 px upward. The cast assumes the behavior is
     * an AppBarLayout.Behavior, and the final 0 is the touch scroll type.
     */
    private void applyAppBarScroll() {
        if (appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
            && ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior() != null) {

            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
            // only scroll once the app bar has been laid out
            if (behavior != null && appBarLayout.getHeight() > 0) {
                behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, (int) (appBarLayout.getHeight() * 0.17f), new int[] {
                    0, 0
                }, 0);
                appBarScrolled = true;
            }
        }
    }

    /**
     * Declared to throw Exception so it fits the Callable expected by Observable.fromCallable; any
     * failure reaches logEmojiLoadFailure.
     */
    private EmojiDetector getEmojiDetector() throws Exception {
        return emojiDetectorProvider.get();
    }

    /**
     * One watcher is shared by the display text and the input, and both use the display view's
     * text size, truncated to whole pixels.
     */
    private void attachEmojiWatchers(EmojiDetector detector) {
        Logger2.debug2(TAG, "Loaded EmojiDetector");
        EmojiTextWatcher watcher = new EmojiTextWatcher(detector,
            getResources(),
            (int) nicknameText.getTextSize());
        nicknameText.addTextChangedListener(watcher);
        nicknameInput.addTextChangedListener(watcher);
    }

    private static void logEmojiLoadFailure(Throwable e) {
        Logger2.warn(TAG, "Failed to load EmojiDetector", e);
    }

    /**
     * Listener switching fab color upon loading of either new image or placeholder image.
     */
    final class PictureLoadCallback implements com.squareup.picasso.Callback {
        /**
         * updateScreenOn acts only while the referenced fragment is still reachable and its isResumed()
         * returns true.
         */
        private final WeakReference<androidx.fragment.app.Fragment> fragmentRef;

        /**
         * As an inner class, this callback also reaches the fragment's fields directly. The weak
         * reference only guards the transition call in updateScreenOn.
         */
        PictureLoadCallback(androidx.fragment.app.Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void onSuccess() {
            // Sets the fab to the primary button colour once a real picture is shown; it is
            // skipped if the fragment has lost its activity.
            if (getActivity() != null) {
                pictureFab.setBackgroundTintList(ColorStateList.valueOf(MessengerUtils.getThemeColor(
                    getActivity(),
                    AppResources.Attr.primaryRoundButtonBackgroundColor)));
            }
            updateScreenOn();
        }

        /**
         * Starts the postponed enter transition only while the fragment is still referenced and
         * resumed; otherwise it does nothing.
         */
        private void updateScreenOn() {
            androidx.fragment.app.Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isResumed()) {
                androidx.core.app.ActivityCompat.startPostponedEnterTransition(fragment.getActivity());
            }
        }

        /**
         * A failed load falls back to the placeholder look and still releases the postponed
         * transition, so the screen does not stay waiting for it.
         */
        @Override
        public final void onError(Exception e) {
            showPlaceholderPicture();
            updateScreenOn();
        }

    }
}
