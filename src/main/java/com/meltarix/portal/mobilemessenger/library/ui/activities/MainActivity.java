/*
 * Shows a welcome fragment to a logged-out user and a chat list to a logged-in one, choosing or
 * replacing the fragment on every onResume rather than once in onCreate. Each resume also
 * registers with EventBus and loads the user's profile on an IO thread. When the profile has a
 * local picture file, Picasso loads it into this activity as a Target, which forwards the bitmap
 * to the toolbar and resumes the postponed enter transition. onPause undoes the EventBus
 * registration and cancels the profile load, so the two callbacks must stay paired. An EmptyHolder
 * event tracks a logout, removes the current fragment and finishes.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.android.optin.OptInCallback;
import com.meltarix.portal.android.optin.OptInCallbackProvider;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.crash.CrashOptInCallbackListener;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.model.EmptyHolder;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstaller;
import com.meltarix.portal.mobilemessenger.library.storage.CallbackRegistrar;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.storage.StateListener;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragment;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;
import com.meltarix.portal.mobilemessenger.library.ui.view.UserPictureToolbar;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Presents a welcome screen or a fragment showing a list of chats.
 */
public class MainActivity extends AppCompatActivity implements Target, OptInCallbackProvider, CallbackRegistrar {

    public static final String TAG = "MainActivity";

    @Inject
    public CrashOptInCallbackListener navigator;

    @Inject
    public UserPreferences userManager;

    /**
     * dagger.Lazy defers creating the loader and repository until the first get(), which for the
     * repository happens on the IO thread inside loadProfile.
     */
    @Inject
    public dagger.Lazy<ChatImageLoader> pictureLoader;

    @Inject
    public dagger.Lazy<UserDataStore> profileRepository;

    /**
     * Started from onResume when the user is logged out but the container holds something other
     * than a WelcomeFragment.
     */
    @Inject
    @javax.inject.Named("registrationActivityClass")
    public Class<? extends AppCompatActivity> chatActivityClass;

    @Inject
    @javax.inject.Named("preferencesActivityClass")
    public Class<? extends AppCompatActivity> settingsActivityClass;

    /**
     * The fragment in the container as of the last onResume; onBackPressed and onEvent act on it.
     */
    private Fragment currentFragment;

    private UserPictureToolbar userPictureToolbar;

    private Subscription profileSubscription;

    /**
     * Guards against opening the profile editor twice; reset on every onResume.
     */
    private boolean editProfileStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MessengerLibrary.INSTANCE.getComponent()
                .inject(this);

        setContentView(AppResources.Layout.activity_main);

        userPictureToolbar = (UserPictureToolbar) findViewById(AppResources.Id.toolbar);
        setSupportActionBar(userPictureToolbar);
        setTitle(null);

        // The pin lock is installed only on first creation, not after recreation.
        if (savedInstanceState == null) {
            PinLockInstaller.install(MessengerLibrary.INSTANCE.getComponent(), getSupportFragmentManager());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.Menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Id.action_contacts) {
            startActivity(new Intent(this, ContactsActivity.class));
            return true;
        } else if (item.getItemId() == AppResources.Id.action_settings) {
            startActivity(new Intent(this, settingsActivityClass));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onResume() {
        super.onResume();

        // Re-arms openEditProfile each time the activity comes back to the foreground.
        editProfileStarted = false;

        // greenrobot EventBus throws when a subscriber registers twice, so this relies on onPause
        // unregistering before the next onResume.
        EventBus.getDefault().register(this);

        AppComponent component = MessengerLibrary.INSTANCE.getComponent();
        boolean initialized = component.isMessengerSettingsInitialized();
        Logger2.debug2(TAG, "Settings initialized in onResume: " + initialized);
        // Runs only when settings are not yet initialized and more than one processor is
        // available. It loads two layouts through the themed context and constructs two floating
        // action views, then logs the elapsed milliseconds and whether settings became initialized
        // meanwhile.
        if (!initialized) {
            int processors = Runtime.getRuntime().availableProcessors();
            if (processors > 1) {
                long start = System.currentTimeMillis();
                Context context = MessengerUtils.getThemedContext(this);
                context.getResources().getLayout(AppResources.Layout.row_chat_private_text_preview);
                context.getResources().getLayout(AppResources.Layout.fragment_chat_list);
                new FloatingActionButton(context);
                new FloatingActionMenu(context);
                int[] ids = new int[]{AppResources.DrawableRes.ic_chat_placeholder,
                        AppResources.DrawableRes.ic_group_chat,
                        AppResources.DrawableRes.ic_new_message,
                        AppResources.DrawableRes.ic_single,
                        AppResources.DrawableRes.ic_group,
                        AppResources.DrawableRes.ic_messenger_message_info,
                        AppResources.DrawableRes.ic_arrow_to_fab};
                long stop = System.currentTimeMillis() - start;
                Logger2.debug2(TAG, "Pre-init in " + stop + " ms; settings now initialized: " + component.isMessengerSettingsInitialized());
            }
        }

        // Fragment swaps are skipped while finishing, leaving currentFragment as it was.
        if (!isFinishing()) {

            currentFragment = getSupportFragmentManager().findFragmentById(AppResources.Id.fragmentContainer);

            if (!userManager.isLoggedIn()) {
                userPictureToolbar.setVisibility(View.GONE);

                // An empty container gets a WelcomeFragment; any other fragment still present
                // while logged out leads to starting chatActivityClass instead of replacing it.
                if (currentFragment == null) {
                    currentFragment = new WelcomeFragment();

                    FragmentManager manager = getSupportFragmentManager();
                    manager.beginTransaction()
                        .replace(AppResources.Id.fragmentContainer, currentFragment)
                        .commit();
                } else if (!(currentFragment instanceof WelcomeFragment)) {
                    startActivity(new Intent(this, chatActivityClass));
                }
            } else {
                userPictureToolbar.setVisibility(View.VISIBLE);

                // When logged in, any fragment other than a ChatListFragment, including a
                // WelcomeFragment left from before login, is replaced by a new chat list.
                if (currentFragment == null || !(currentFragment instanceof ChatListFragment)) {
                    currentFragment = ChatListFragment.newInstance();

                    FragmentManager manager = getSupportFragmentManager();
                    manager.beginTransaction()
                        .replace(AppResources.Id.fragmentContainer, currentFragment)
                        .commit();
                }
            }
        }

        // Full action bar icon size in pixels, used as both width and height of the resized
        // avatar.
        int iconSize = getResources().getDimensionPixelSize(AppResources.Dimen.ab_icon_size_full);

        userPictureToolbar.setNavigationOnClickListener(this::openEditProfile);
        userPictureToolbar.setNavigationIcon(AppResources.DrawableRes.ic_profile_placeholder);
        // Resumes a transition postponed in onActivityReenter; the bitmap callbacks call it again
        // once the avatar resolves.
        ActivityCompat.startPostponedEnterTransition(this);

        // defer runs loadProfile at subscription time on the IO scheduler. A missing profile ends
        // the stream empty, and a profile without a local picture file is dropped by the filter.
        // Only the remaining profile reaches Picasso, on the main thread.
        profileSubscription = Observable.defer(this::loadProfileObservable)
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext(MainActivity::recoverFromMissingProfile)
            .filter(MainActivity::hasPicture)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                profile -> loadProfilePicture(iconSize, this, profile),
                MainActivity::logProfileLoadError);
    }

    private void openEditProfile(View srcView) {
        // The flag is set even in read-only mode, where no editor starts, so later taps do nothing
        // until the next onResume.
        if (!editProfileStarted) {
            editProfileStarted = true;

            if (!userManager.isReadOnlyMode()) {
                Intent intent = new Intent(this, EditProfileActivity.class);
                ActivityCompat.startActivity(this, intent, null);
            }
        }
    }

    private Observable<Profile> loadProfileObservable() {
        return Observable.fromCallable(this::loadProfile);
    }

    /**
     * Looks the profile up by the user's label and turns a null result into IllegalStateException,
     * which recoverFromMissingProfile treats as no profile.
     */
    private Profile loadProfile() throws Exception {
        Profile profile = profileRepository.get().findProfileOrNull(userManager.getLabel());
        if (profile == null) {
            throw new IllegalStateException("User doesn't have profile");
        }

        return profile;
    }

    private static Observable<Profile> recoverFromMissingProfile(Throwable e) {
        // Only IllegalStateException is swallowed; any other error is passed on to
        // logProfileLoadError.
        if (e instanceof IllegalStateException) {
            // NOP, missing profile for user
            return Observable.empty();
        }

        return Observable.error(e);
    }

    private static Boolean hasPicture(Profile profile) {
        return profile.getPictureLocalFile() != null;
    }

    /**
     * Resizes to a square of iconSize and center-crops, so a 1200×800 picture with iconSize 96 is
     * scaled to 144×96 and its middle 96×96 is kept.
     */
    private void loadProfilePicture(int iconSize, Target target, Profile profile) {
        pictureLoader.get().picasso.load(profile.getPictureLocalFile())
            .resize(iconSize, iconSize)
            .centerCrop()
            .into(target);
    }

    private static void logProfileLoadError(Throwable e) {
        Logger2.warn(TAG, "Failed to load profile", e);
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Both the loaded and failed callbacks resume the postponed enter transition, so it starts
        // whether or not the avatar loads.
        userPictureToolbar.onBitmapLoaded(bitmap, loadedFrom);
        ActivityCompat.startPostponedEnterTransition(this);
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable drawable) {
        userPictureToolbar.onBitmapFailed(e, drawable);
        ActivityCompat.startPostponedEnterTransition(this);
    }

    @Override
    public final void onPrepareLoad(Drawable drawable) {
        userPictureToolbar.onPrepareLoad(drawable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code, a result other than RESULT_OK finishes this activity; other codes
        // go to the default handling.
        if (requestCode == 44333) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Postpones the transition when returning to this activity; onResume or a bitmap callback
        // starts it again.
        ActivityCompat.postponeEnterTransition(this);
    }

    @Subscribe
    public void onEvent(EmptyHolder event) {
        Analytics.trackAction("logout");

        // currentFragment must be non-null here, as set by onResume, for the remove to be valid.
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
            .remove(currentFragment)
            .commit();

        finish();
    }

    @Override
    public void onPause() {
        // Matches the register call in onResume.
        EventBus.getDefault().unregister(this);

        // Each onResume makes a new subscription, so the current one is cancelled here before a
        // late result can reach the toolbar.
        if (profileSubscription != null) {
            // Avoid further loading of profile
            profileSubscription.unsubscribe();
        }

        super.onPause();
    }

    @Override
    public final void register(StateListener stateListener) {
        stateListener.onStateChanged();
    }

    @Override
    public void onBackPressed() {
        // A Checkable fragment that reports isChecked consumes the back press; otherwise default
        // back handling runs.
        if (currentFragment != null && currentFragment instanceof Checkable) {
            Checkable checkable = (Checkable) currentFragment;
            if (checkable.isChecked()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public final OptInCallback getCallback() {
        // Returns the injected opt-in listener.
        return navigator;
    }
}
