/*
 * Shows another user's profile with contact details, an avatar header and a chat mute switch,
 * acting as the ProfileView2 for ProfilePresenter2. onCreate injects dependencies and reads the
 * jid, and onCreateView binds the views, installs the toolbar and shows a loading dialog.
 * onActivityCreated attaches the presenter and requests the profile. The presenter then calls back
 * into showProfile, bindChat, showUserNames, setTitle, setActiveContactVisible and hideProgress.
 * onResume registers the event bus and app bar listener and onPause undoes this, while
 * onDestroyView detaches the presenter and drops pending avatar loads. App bar offset changes
 * switch the toolbar between white icons over the image and themed icons with a title when
 * collapsed.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTracker;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.injection.ServiceProviders;
import com.meltarix.portal.mobilemessenger.library.model.FlagState;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfilePresenter2;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfileState;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.AppBarStateListener;
import com.meltarix.portal.mobilemessenger.library.view.ProfileView2;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows the profile of another user with contact details, avatar and a toggle to mute the chat.
 */
public class OtherUserProfileFragment extends Fragment
    implements View.OnClickListener, ProfileView2 {

    public static final String TAG = "x";

    /**
     * Every view field from here on is assigned in onCreateView and is null before it runs.
     */
    View activeContactSection;
    View inactiveLayout;
    View nicknameLayout;
    ImageView userImage;
    ImageView userOverlay;
    TextView userName;
    TextView userNickname;
    TextView userInfoNickname;
    TextView userInfoPhone;
    TextView userInfoTimeZone;
    View timeZoneLayout;
    RelativeLayout userImageBackground;
    AppBarLayout appBarLayout;
    CoordinatorLayout coordinatorLayout;
    CollapsingToolbarLayout collapsingToolbar;
    View contactSection;
    SwitchCompat muteChatToggle;

    @Inject
    public ProfilePresenter2 profilePresenter;

    @Inject
    public AvatarLoader avatarLoader;

    @Inject
    public EventBus eventBus;

    @Inject
    @javax.inject.Named("profileActivityClass")
    public Class<? extends AppCompatActivity> contactActivityClass;

    @Inject
    @javax.inject.Named("aboutActivityClass")
    public Class<? extends AppCompatActivity> encryptionInfoActivityClass;

    @Inject
    public AnalyticsTracker analyticsTracker;

    /**
     * Supplies the current time in milliseconds, which bindChat uses to decide whether the chat is
     * muted.
     */
    @Inject
    public TimeSource currentUserProvider;

    @Inject
    public DateFormatter timeZoneFormatter;
    /**
     * Used in showProfile to format the profile's phone number for display.
     */
    @Inject
    public PhoneNumberFormatter chatFactory;

    /**
     * Stays null until onCreateOptionsMenu runs, so every method that touches it checks for null
     * first.
     */
    private MenuItem addContactMenuItem;
    private CompositeSubscription subscriptions;
    private View verifyRow;
    private View verifyRowDivider;
    private String jid;
    /**
     * Set by showProfile and read when the menu is built and when the add contact action runs.
     */
    private ProfileState profileState;
    private View muteChatContainer;

    /**
     * Makes the automatic app bar scroll happen at most once per fragment instance. It is never
     * reset, so a recreated view does not scroll again.
     */
    private AtomicBoolean scrollAdjusted = new AtomicBoolean(false);
    private final AppBarLayout.OnOffsetChangedListener
        appBarOffsetListener = new AppBarStateListener() {

        // Set when the bar fully collapses, so that the next partial expansion switches the
        // styling back to white once.
        private boolean shouldRestore;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            super.onOffsetChanged(appBarLayout, verticalOffset);
            // A negative offset smaller in size than the scroll range means the bar is partly
            // expanded. With a range of 400, an offset of -150 restores the styling, while -400
            // does not.
            if (shouldRestore && verticalOffset < 0 &&
                appBarLayout.getTotalScrollRange() > Math.abs(verticalOffset)) {
                updateBarStyle(false);
                shouldRestore = false;
            }
        }

        @Override
        public final void onStateChanged(int state) {
            // Only full collapse is handled here; going back to the expanded look is handled in
            // onOffsetChanged.
            if (state == AppBarState.COLLAPSED) {
                shouldRestore = true;
                updateBarStyle(true);
            }
        }

        // Collapsed shows the title and uses theme colors for icons and title. Expanded hides the
        // title and uses white for both icons.
        private void updateBarStyle(boolean collapsed) {
            if (getActivity() == null) {
                return;
            }

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                int originalColor = MessengerUtils
                    .getThemeColor(getActivity(), R.attr.navigationBarTintColor);
                actionBar.setDisplayShowTitleEnabled(collapsed);
                setNavigationIconTint(actionBar, collapsed ? originalColor : Color.WHITE);
                tintAddContactIcon(collapsed ? originalColor : Color.WHITE);
                // The title is rebuilt as a span because ActionBar has no direct setter for title
                // color.
                if (actionBar.getTitle() != null) {
                    setTitleColor(actionBar,
                        collapsed
                            ? MessengerUtils.getThemeColor(
                            getActivity(),
                            R.attr.navigationBarTitleColor)
                            : Color.WHITE,
                        actionBar.getTitle());
                }
            }
        }
    };

    /**
     * The "bJid" key must match the read in onCreate(Bundle).
     */
    public static Bundle newArguments(String jid) {
        Bundle bundle = new Bundle(1);
        bundle.putString("bJid", jid);
        return bundle;
    }

    public static OtherUserProfileFragment newInstance(Bundle args) {
        OtherUserProfileFragment profileFragment = new OtherUserProfileFragment();
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        MessengerLibrary.INSTANCE.getComponent()
            .profileComponentBuilder()
            .module(new ServiceProviders())
            .build()
            .inject(this);
        // The arguments must come from newArguments, because the bundle and the "bJid" key are
        // used without a null check.
        jid = getArguments().getString("bJid");
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_other_profile, menu);
        addContactMenuItem = menu.findItem(R.id.action_add_contact);

        // The menu can be built before or after showProfile. If profileState is still null here,
        // the item keeps its XML visibility until onStateChanged updates it.
        if (profileState != null) {
            addContactMenuItem.setVisible(!profileState.isOwnProfile && !profileState.isContact);
        }

        if (getActivity() != null) {
            tintAddContactIcon(
                isPortrait() ? -1 : MessengerUtils
                    .getThemeColor(getActivity(), R.attr.navigationBarTintColor));
        }

    }

    @Override
    public final void onStateChanged(ProfileState state) {
        if (addContactMenuItem != null) {
            addContactMenuItem.setVisible(!state.isOwnProfile && !state.isContact);
        }
    }

    private boolean isPortrait() {
        // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT.
        return getResources().getConfiguration().orientation == 1;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.action_add_contact) {
            // Until a profile has been shown there is nothing to insert, so the tap falls through
            // to the superclass.
            if (profileState != null && profileState.profile != null) {
                Profile profile = profileState.profile;
                Intent insertContactIntent = PhoneNumberFormatter.createInsertContactIntent(profile);
                startActivity(insertContactIntent);
                return true;
            }
        } else if (itemId == android.R.id.home) {
            // Home closes the whole host activity, not just this fragment.
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View result =
            inflater.inflate(
                R.layout.fragment_other_user_profile,
                container,
                false);

        collapsingToolbar =
            (CollapsingToolbarLayout) result.findViewById(
                R.id.profile_collapsable_toolbar);
        activeContactSection =
            result.findViewById(
                R.id.profile_section_active_contact);
        inactiveLayout =
            result.findViewById(R.id.profile_inactive_layout);
        nicknameLayout =
            result.findViewById(R.id.user_nickname_layout);
        coordinatorLayout =
            (CoordinatorLayout) result.findViewById(
                R.id.profile_coordinator_layout);
        userImage = (ImageView) result.findViewById(R.id.user_image);
        userName = (TextView) result.findViewById(R.id.user_name);
        userNickname = (TextView) result.findViewById(R.id.user_nickname);
        userInfoNickname = (TextView) result.findViewById(R.id.user_info_nickname);
        userInfoPhone = (TextView) result.findViewById(R.id.user_info_phone);
        userInfoTimeZone = (TextView) result.findViewById(R.id.user_info_time_zone);
        userOverlay = (ImageView)
            result.findViewById(R.id.user_overlay);
        userImageBackground =
            (RelativeLayout) result.findViewById(
                R.id.user_image_background);
        verifyRow = result.findViewById(R.id.verify_row);
        verifyRowDivider = result.findViewById(R.id.verify_row_divider);
        contactSection = result.findViewById(R.id.profile_section_contact);
        timeZoneLayout = result.findViewById(R.id.user_info_time_zone_layout);
        muteChatToggle = (SwitchCompat) result.findViewById(R.id.mute_chat_toggle);
        muteChatContainer = result.findViewById(R.id.mute_chat_toggle_container);
        // A new CompositeSubscription is made with each view. onDestroyView() clears it.
        subscriptions = new CompositeSubscription();

        appBarLayout =
            (AppBarLayout) result.findViewById(R.id.profile_appbar);
        final Toolbar toolbar = (Toolbar) result.findViewById(R.id.toolbar);

        // The host must be an AppCompatActivity, because this cast and setSupportActionBar are not
        // guarded.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // In portrait the bar starts over the expanded image, so the icon is white and the
            // title is hidden. In landscape it uses the theme tint and shows the title.
            setNavigationIconTint(actionBar, isPortrait() ? Color.WHITE : MessengerUtils
                .getThemeColor(getActivity(), R.attr.navigationBarTintColor));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(!isPortrait());
        }

        // This listener is never removed, so the scrim trigger is recomputed after every layout
        // pass.
        result.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateScrimTrigger(toolbar));

        // The tag check keeps a recreated view from stacking a second loading dialog on top of one
        // that is still showing.
        if (getFragmentManager().findFragmentByTag(PDIALOG) == null) {
            final DialogFragment pDialog = ProgressDialogFragment.newInstance(
                getResources().getString(R.string.msg_chat_loading_profile));
            // Links the dialog back to this fragment.
            pDialog.setTargetFragment(this, 0);
            pDialog.show(getFragmentManager(), PDIALOG);
        }

        return result;
    }

    @Override
    public final void hideProgress() {
        // Does nothing when the dialog has already been dismissed or was never shown.
        final DialogFragment pDialog = (DialogFragment) getFragmentManager()
            .findFragmentByTag(PDIALOG);
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    @Override
    public final void setActiveContactVisible(boolean visible) {
        activeContactSection.setVisibility(visible ? View.VISIBLE : View.GONE);
        inactiveLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        // The click listeners for the verify and encryption rows are only set when the active
        // section is shown and getView() is non-null.
        if (visible && getView() != null) {
            verifyRow.setOnClickListener(this);
            getView().findViewById(R.id.encryption_information_row)
                .setOnClickListener(this);
        }
    }

    @Override
    public final Context getHostContext() {
        return getContext();
    }

    private void updateScrimTrigger(Toolbar toolbar) {
        if (collapsingToolbar != null) {
            // The scrim shows once the visible height drops to one pixel above the toolbar. For a
            // 56px toolbar the trigger is 57px.
            collapsingToolbar.setScrimVisibleHeightTrigger(toolbar.getHeight() + 1);
        }
    }

    static void setTitleColor(ActionBar actionBar, int color, CharSequence title) {
        Spannable text = new SpannableString(title);
        // The color span covers the whole title, from index 0 to its length.
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is attached before loading so the presenter's callbacks have a target.
        profilePresenter.attachView(this);
        profilePresenter.loadProfile(jid);
    }

    final void setNavigationIconTint(ActionBar actionBar, int color) {
        // The up indicator is replaced by the close drawable, tinted with the given color.
        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        actionBar.setHomeAsUpIndicator(DrawableUtils.tint(drawable, color));
    }

    final void tintAddContactIcon(int color) {
        if (addContactMenuItem != null) {
            // Tints whatever icon the item currently has and sets it back, so repeated calls just
            // re-tint it.
            final Drawable drawable = DrawableUtils.tint(addContactMenuItem.getIcon(), color);
            addContactMenuItem.setIcon(drawable);
        }
    }

    @Override
    public final void showProfile(ProfileState profileState) {
        // Stored before the context check, so the menu and the add contact action still see the
        // latest state when the fragment is detached.
        this.profileState = profileState;
        Profile profile = profileState.profile;
        Logger2.debug2(TAG, "Loading and binding user info for jid: " + jid);
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Other users get their phone, time zone and nickname rows filled in. For the user's own
        // profile, the contact section and both verify views are hidden.
        if (!profileState.isOwnProfile) {
            String phone = profile != null
                ? chatFactory.normalizeNumber(profile.getPhone(), getResources())
                : "";
            userInfoPhone.setText(phone);
            // A missing profile or empty time zone hides the whole time zone row instead of
            // showing a blank value.
            if (profile == null || TextUtils.isEmpty(profile.getTimezone())) {
                timeZoneLayout.setVisibility(View.GONE);
            } else {
                userInfoTimeZone.setText(timeZoneFormatter.formatTimeZone(profile.getTimezone()));
                timeZoneLayout.setVisibility(View.VISIBLE);
            }

            userInfoNickname.setText(
                profile != null ? profile.getNickname() : "");
            // The nickname row shows only when a non-empty nickname exists.
            nicknameLayout.setVisibility(
                profile != null && !TextUtils.isEmpty(profile.getNickname()) ? View.VISIBLE : View.GONE);
        } else {
            contactSection.setVisibility(View.GONE);
            verifyRow.setVisibility(View.GONE);
            verifyRowDivider.setVisibility(View.GONE);
        }

        // The avatar is loaded once the image view has been measured.
        int avatarSize = userImage.getHeight();
        // Both dimensions must be positive before the avatar is loaded. Otherwise a layout
        // listener waits until the view has been measured.
        if (avatarSize > 0 && userImage.getWidth() > 0) {
            loadAvatar(context);
        } else {
            userImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (userImage.getWidth() > 0 && userImage.getHeight() > 0) {
                            loadAvatar(context);
                            // Removing the listener after the first load keeps later layout passes
                            // from loading the avatar again.
                            userImage.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        }
    }

    final void loadAvatar(final Context context) {
        // Each avatar request gets the tinted empty-profile placeholder and is fitted and
        // center-cropped to the view.
        final AvatarLoader.Transformer transformer =
            requestCreator ->
                applyAvatarPlaceholder(context, requestCreator);

        // With the header background present, the load reports whether it succeeded, and errors
        // are logged and treated as a failed load so the fallback background appears. Without it,
        // the picture is loaded at the fixed profile avatar size.
        if (userImageBackground != null) {
            // Icons become white because they sit over the avatar image.
            tintAddContactIcon(Color.WHITE);
            subscriptions.add(
                avatarLoader.loadIntoTarget(jid, userImage, transformer)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(avatarLoaded -> onAvatarLoaded(context, avatarLoaded),
                        throwable -> {
                            logError(throwable);
                            onAvatarLoaded(context, false);
                        }));
        } else {
            // Without the image header, icons use the theme's icon tint instead of white.
            tintAddContactIcon(MessengerUtils.getThemeColor(getActivity(), R.attr.iconTintColor));
            subscriptions.add(
                avatarLoader.loadUserPictureWith(
                    jid,
                    userImage,
                    R.dimen.profile_avatar_size,
                    transformer));
        }
    }

    private static RequestCreator applyAvatarPlaceholder(
        Context context,
        RequestCreator requestCreator) {
        // The placeholder is the empty-profile overlay tinted with the theme's general tint color.
        RequestCreator placeholderRequest = requestCreator
            .placeholder(DrawableUtils
                    .tint(ContextCompat
                            .getDrawable(context,
                                    R.drawable.profile_overlay_empty), ContextCompat
                            .getColor(context, MessengerUtils
                                    .getThemeResourceId(context, R.attr.generalTintColor)))
            );
        placeholderRequest.fit();
        return placeholderRequest.centerCrop();
    }

    private void onAvatarLoaded(Context context, Boolean loaded) {
        // compareAndSet returns true only on the first call, so later loads and failures never
        // scroll the bar again.
        if (scrollAdjusted.compareAndSet(false, true)) {
            // Posted so the scroll runs after the current layout pass, when the app bar height is
            // known.
            appBarLayout.post(this::adjustAppBarScroll);
        }

        // A failed load paints the header with the theme background tint and shows the empty
        // overlay in place of a picture.
        if (!loaded && userImageBackground != null) {
            int backgroundColor =
                ContextCompat
                    .getColor(context, MessengerUtils
                        .getThemeResourceId(context, R.attr.emotionalBackgroundTintColor));
            userImageBackground.setBackgroundColor(backgroundColor);
            userOverlay.setImageResource(R.drawable.profile_overlay_empty);
        }
    }

    private static void logError(Throwable throwable) {
        // The error log gets only the tag, and the throwable text goes to the debug log.
        Logger2.error(TAG);
        Logger2.debug2(TAG, "Avatar load failed: " + throwable);
    }

    // Scrolls the app bar up by a third of its height.
    private void adjustAppBarScroll() {
        final ViewGroup.LayoutParams layoutParams = appBarLayout.getLayoutParams();

        // A Behavior exists only when the app bar is a direct child of a CoordinatorLayout, so any
        // other parent is skipped.
        if (!(layoutParams instanceof CoordinatorLayout.LayoutParams)) {
            return;
        }

        final AppBarLayout.Behavior behavior =
            (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
        if (behavior == null || appBarLayout.getHeight() <= 0) {
            return;
        }

        // With a 600px app bar, this scrolls 198px. The consumed array is fresh.
        int amount = (int) (0.33f * appBarLayout.getHeight());
        // Calling onNestedPreScroll with a null target and TYPE_TOUCH makes the behavior use up
        // the distance as if the user had dragged upward.
        behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, amount, new int[]{0, 0}, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final void setTitle(CharSequence title) {
        if (getActivity() == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title only shows while the bar displays titles, which is in landscape or when
            // collapsed.
            actionBar.setTitle(title);
        }
    }

    @Override
    public final void bindChat(Chat chat) {
        if (chat != null) {
            muteChatContainer.setVisibility(View.VISIBLE);
            // The label includes the chat's name.
            muteChatToggle.setText(
                getString(R.string.msg_userprofile_title_mute, chat.getName()));
            // The listener is set once the switch shows the chat's state, so that only the
            // user's taps reach setChatMuted (showing a temporary mute must not make it permanent).
            muteChatToggle.setOnCheckedChangeListener(null);
            // The checked state is only set while the switch is visible.
            final boolean shouldShowToggle = muteChatToggle.getVisibility() == View.VISIBLE;
            if (shouldShowToggle && chat != null) {
                // isMuted is given the current time from currentUserProvider, so the switch
                // reflects the mute state at the moment of binding.
                muteChatToggle.setChecked(chat.isMuted(currentUserProvider.getTimeMillis()));
            }
            muteChatToggle.setOnCheckedChangeListener((button, isChecked) -> onMuteToggled(chat, button, isChecked));
        } else {
            // With no chat, the whole mute row is hidden.
            muteChatContainer.setVisibility(View.GONE);
        }
    }

    private void onMuteToggled(final Chat chat, final CompoundButton button, final boolean isChecked) {
        // Passes the new checked state straight to the presenter, which owns the mute change.
        profilePresenter.setChatMuted(chat, isChecked);
    }

    @Override
    public final void showUserNames(ChatTitle title) {
        // Null checks allow this to be called before the views are bound.
        if (userName != null) {
            userName.setText(title.title);
        }
        if (userNickname != null) {
            userNickname.setText(title.subtitle);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The presenter is initialized again on every resume, after it was disconnected in
        // onPause.
        profilePresenter.initialize();
        Analytics.trackPageView("profile");
        // Registration here pairs with the unregistration in onPause, so events reach this
        // fragment only while it is resumed.
        eventBus.register(this);
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlagState event) {
        profilePresenter.requestProfile(jid);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.verify_row) {
            // The verify row opens contactActivityClass with fragment type 0, passing arguments
            // built for this jid.
            final Bundle bundle = FreeMessageIdFragment.createArguments(jid);
            final Intent intent = new Intent(getContext(), contactActivityClass);
            intent.putExtra("bFragmentType", 0);
            intent.putExtra("bFragmentExtras", bundle);
            startActivity(intent);

        } else if (id == R.id.encryption_information_row) {

            final Intent intent = new Intent(getContext(), encryptionInfoActivityClass);
            // The encryption row opens encryptionInfoActivityClass with fragment type 101 and no
            // extra arguments.
            intent.putExtra("bFragmentType", 101);
            startActivity(intent);
        }
    }

    @Override
    public final void onDestroyView() {
        // Detaching first and then clearing subscriptions keeps presenter callbacks and avatar
        // results from reaching views that are being destroyed.
        profilePresenter.detachView(false);
        subscriptions.clear();
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Undoes each registration made in onResume and disconnects the presenter's service
        // locator.
        appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
        eventBus.unregister(this);
        profilePresenter.serviceLocator.disconnect();
        super.onPause();
    }

    /**
     * Shared tag that lets onCreateView find an existing dialog and hideProgress dismiss it.
     */
    private static final String PDIALOG = "PDialog";
}
