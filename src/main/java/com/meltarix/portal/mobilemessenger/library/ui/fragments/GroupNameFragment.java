/*
 * Lets the user enter a group chat name, either to create a group or to edit an existing title,
 * with the mode picked by the IS_EDIT_GROUP argument. In create mode a button posts the raw text
 * as a TextHolder on the event bus, and the button is enabled only once the length reaches
 * minNameLength. In edit mode the toolbar's done item passes the trimmed text to the static
 * listener and pops the back stack. An emoji media keyboard child fragment takes turns with the
 * soft keyboard through the toggle button, and mediaKeyboardOpen records which one is active
 * across recreation. The emoji detector loads asynchronously and, once ready, fills the media
 * keyboard with its categories.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.MediaKeyboardFragment;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiEditText;
import com.meltarix.portal.emojify.lookup.EmojiLookup;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.EmojiLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.MenuTinter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.model.TextHolder;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;
import com.meltarix.portal.mobilemessenger.library.ui.misc.EmojiCategories;
import com.meltarix.portal.mobilemessenger.library.ui.view.ToggleEmojiButton;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Subscription;

public final class GroupNameFragment extends Fragment implements TextWatcher, View.OnClickListener, MediaKeyboardFragment.OnCustomActionListener, MediaKeyboardFragment.OnItemSelectedListener, Checkable {

    /**
     * Argument keys: IS_EDIT_GROUP selects edit mode and GROUP_TITLE carries the title that
     * onViewCreated puts into the field.
     */
    private static final String IS_EDIT_GROUP = "isEditGroup";
    private static final String GROUP_TITLE = "groupTitle";
    /**
     * Saved-state key for mediaKeyboardOpen, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String STATE_MEDIA_KEYBOARD_OPEN = "STATE_MEDIA_KEYBOARD_OPEN";

    /**
     * Create mode with no title; the static listener is left as it is.
     */
    public static GroupNameFragment newInstance() {
        GroupNameFragment groupNameFragment = new GroupNameFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_EDIT_GROUP, false);
        groupNameFragment.setArguments(bundle);
        return groupNameFragment;
    }

    /**
     * The listener goes into a static field rather than the arguments, so every instance shares it
     * and it is not part of the saved arguments.
     */
    public static GroupNameFragment newEditInstance(String title, GroupNameListener groupNameListener) {
        GroupNameFragment.listener = groupNameListener;
        GroupNameFragment groupNameFragment = new GroupNameFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_EDIT_GROUP, true);
        bundle.putString(GROUP_TITLE, title);
        groupNameFragment.setArguments(bundle);
        return groupNameFragment;
    }

    @Inject
    public Provider<EmojiDetector> emojiDetectorProvider;
    @Inject
    public org.greenrobot.eventbus.EventBus eventBus;
    @Inject
    public InputMethodManager inputMethodManager;

    EmojiEditText nameInput;
    private Button createButton;
    private Toolbar toolbar;
    /**
     * Set only by newEditInstance and read only when the done menu item is accepted; it stays null
     * until an edit instance has been made.
     */
    private static GroupNameListener listener;
    private boolean editMode;
    /**
     * Read from an integer resource in onCreate; it is the limit for both the create button and
     * the done item.
     */
    private int minNameLength;
    ToggleEmojiButton emojiToggle;
    MediaKeyboardFragment mediaKeyboard;
    EmojiCategories emojiLayoutSource;
    /**
     * True while the media keyboard, not the soft keyboard, is the active input; onResume uses it
     * to decide whether to show the soft keyboard.
     */
    boolean mediaKeyboardOpen;
    private Subscription emojiSubscription;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        // getArguments() is expected to be non-null here, which holds when the fragment comes from
        // either factory.
        this.editMode = getArguments().getBoolean(IS_EDIT_GROUP, false);
        // The options menu, and therefore the done item, exists only in edit mode.
        this.setHasOptionsMenu(this.editMode);
        this.minNameLength = getResources().getInteger(AppResources.IntegerRes.minLengthGroupChatName);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The media keyboard state is restored here, before onResume() runs, so that onResume() can decide
        // whether to show the soft keyboard.
        if (savedInstanceState != null) {
            this.mediaKeyboardOpen = savedInstanceState.getBoolean(STATE_MEDIA_KEYBOARD_OPEN);
        }
        return inflater.inflate(AppResources.Layout2.fragment_new_group, container, false);
    }

    @Override
    public final void onViewCreated(View view, final Bundle savedInstanceState) {
        this.createButton = (Button) view.findViewById(AppResources.Id.room_create);
        this.nameInput = (EmojiEditText) view.findViewById(AppResources.Id.room_name);
        this.toolbar = (Toolbar) view.findViewById(AppResources.Id.toolbar);
        this.emojiToggle = (ToggleEmojiButton) view.findViewById(AppResources.Id.imgSmiley);

        // In edit mode the fragment's own toolbar becomes the activity's action bar, and the
        // create button is hidden.
        if (this.editMode) {
            final FragmentActivity activity = this.getActivity();
            if (activity != null) {
                final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.setSupportActionBar(toolbar);
                final ActionBar actionBar = appCompatActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(AppResources.StringRes.msg_roomsettings_edit);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    // The close icon is tinted with the theme's navigation bar color so it matches
                    // the menu tinted in onCreateOptionsMenu.
                    actionBar.setHomeAsUpIndicator(DrawableUtils.tintDrawable(
                                    androidx.core.content.ContextCompat.getDrawable(activity, AppResources.DrawableRes.ic_close),
                                    MessengerUtils.getThemeColor(activity, AppResources.Attr.navigationBarTintColor)
                            ));
                }
            }

            // updateDoneEnabled still changes this hidden button's enabled state in edit mode; the
            // done item does its own length check.
            this.createButton.setVisibility(View.GONE);
            this.nameInput.setText(getArguments().getString(GROUP_TITLE));
            emojiToggle.setOnClickListener(this);
        } else {
            // In create mode the toolbar is hidden and the create button and the field also get
            // click listeners.
            this.toolbar.setVisibility(View.GONE);
            this.createButton.setOnClickListener(this);
            emojiToggle.setOnClickListener(this);
            nameInput.setOnClickListener(this);
        }

        // After recreation the child fragment manager already holds the media keyboard, so it is
        // reused instead of a second one being added.
        final Fragment fragment = this.getChildFragmentManager().findFragmentById(AppResources.Id.media_keyboard_container);
        if (fragment != null) {
            this.mediaKeyboard = (MediaKeyboardFragment) fragment;
        } else {
            this.mediaKeyboard = MediaKeyboardFragment.createAndAdd(this, AppResources.Id.media_keyboard_container);
        }

        // The detector loads asynchronously. The subscription is kept so that onDestroyView() can cancel it.
        this.emojiSubscription = EmojiLoader.load(emojiDetectorProvider,  detector -> this.setupEmojiDetector(detector),  error -> logInitError(error));

        this.nameInput.setOnTouchListener((v, event) -> onEditTouch(v , event));
    }

    /**
     * On touch down, the toggle is flipped back only when the media keyboard is fully shown,
     * keeping the icon in step with the keyboard. The soft keyboard is scheduled for every event,
     * not just down. Returning false lets the field's own touch handling run as well.
     */
    private boolean onEditTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.isMediaKeyboardShown()) {
                this.emojiToggle.toggle();
            }

            // fadeOut and the reset of mediaKeyboardOpen run on every touch down, even when the
            // media keyboard is already hidden.
            this.mediaKeyboard.fadeOut();
            this.mediaKeyboardOpen = false;
        }

        this.scheduleShowKeyboard();
        return false;
    }

    /**
     * A keyboard that is still animating counts as not shown, so a tap during the slide goes to
     * the slide-in branch of onClick.
     */
    private boolean isMediaKeyboardShown() {
        return this.mediaKeyboard.isVisible() && !this.mediaKeyboard.animating;
    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        if (id == AppResources.Id.room_create) {
            // The text is posted untrimmed, so spaces count toward the button's limit; with a
            // minimum of 3, "   " enables the button, while the done item would reject it because
            // its trimmed length is 0.
            this.eventBus.post(new TextHolder(this.nameInput.getText().toString()));
        } else if (id == AppResources.Id.imgSmiley) {
            // The toggle flips first. The media keyboard and the soft keyboard are then swapped,
            // and mediaKeyboardOpen records which one is active for onSaveInstanceState() to save.
            emojiToggle.toggle();
            // This check runs after the toggle has flipped and depends only on the media
            // keyboard's visibility, not on the toggle.
            if (this.isMediaKeyboardShown()) {
                // The soft keyboard is queued 200 ms ahead while the media keyboard fades out, so
                // the two do not appear at the same time.
                this.scheduleShowKeyboard();
                this.mediaKeyboard.fadeOut();
                this.mediaKeyboardOpen = false;
            } else {
                // The soft keyboard is hidden before the slide so that the media keyboard takes
                // its place.
                this.hideKeyboard();
                this.mediaKeyboard.slideIn();
                this.mediaKeyboardOpen = true;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MessengerUtils.setFragmentTitleRes(this, this.editMode ? AppResources.StringRes.msg_roomsettings_edit : AppResources.StringRes.msg_roomsettings_new_group);

        // The button is refreshed before the watcher is attached, because the field may already
        // hold text (the edit title) that fired no afterTextChanged.
        this.updateDoneEnabled(this.nameInput.getText().length());
        this.nameInput.addTextChangedListener(this);
        this.nameInput.requestFocus();

        // A restored open media keyboard keeps the soft keyboard closed after recreation.
        if (!this.mediaKeyboardOpen) {
            this.scheduleShowKeyboard();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Removing the watcher here pairs with adding it in onResume(), so repeated calls never register
        // it twice.
        this.nameInput.removeTextChangedListener(this);
        this.hideKeyboard();
    }

    @Override
    public final void onDestroyView() {
        // The subscription is null if onViewCreated never ran.
        if (emojiSubscription != null) {
            emojiSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only in edit mode, because setHasOptionsMenu is given editMode.
        inflater.inflate(AppResources.MenuRes.menu_edit_group_main_settings, menu);
        MenuTinter.tintMenu(getActivity(), menu, MessengerUtils.getThemeColor(getContext(), AppResources.Attr.navigationBarTintColor));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The length check and the listener both use the trimmed text.
        if (item.getItemId() == AppResources.Id.done && this.nameInput.getText().toString().trim().length() >= this.minNameLength) {
            // If no listener was set, the title goes nowhere, but the screen still closes.
            if (listener != null) {
                listener.onTitleConfirmed(this.nameInput.getText().toString().trim());
            }

            getParentFragmentManager().popBackStack();
            return true;
        }

        // A done tap with a trimmed name shorter than minNameLength falls through here and so
        // leaves the screen open.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        this.updateDoneEnabled(s.length());
    }

    /**
     * Enables the create button when the length is at least minNameLength; with a minimum of 3,
     * length 2 disables it and 3 enables it.
     */
    private void updateDoneEnabled(final int nameInputLength) {
        this.createButton.setEnabled(nameInputLength >= this.minNameLength);
    }

    private void scheduleShowKeyboard() {
        // A new Handler is created on each call for the current thread's looper; when called from
        // the UI callbacks here, showKeyboard runs on the main thread after 200 ms.
        final Handler handler = new Handler();
        handler.postDelayed(() -> this.showKeyboard(), 200);
    }

    private void showKeyboard() {
        // SHOW_IMPLICIT asks for the soft keyboard as a non-explicit request, so the system may
        // decline it.
        this.inputMethodManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        // Uses the field's window token with no flags, which closes the soft keyboard for that
        // window.
        this.inputMethodManager.hideSoftInputFromWindow(this.nameInput.getWindowToken(), 0);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the keyboard mode is saved; the field's text is left to the view's own state
        // handling.
        outState.putBoolean(STATE_MEDIA_KEYBOARD_OPEN, this.mediaKeyboardOpen);
    }

    @Override
    public final void onItemSelected(Category category, final Item item) {
        // The selected item's id is the text that gets inserted.
        final String content = item.id;
        final Editable editable = nameInput.getText();
        // Start and end are ordered because a backwards selection has start after end; a selection
        // from 5 back to 2 replaces 2..5, and a bare cursor at 4 inserts at 4.
        int start = Math.min(nameInput.getSelectionStart(), nameInput.getSelectionEnd());
        int end = Math.max(nameInput.getSelectionStart(), nameInput.getSelectionEnd());
        editable.replace(start, end, content);

        Analytics.trackEventWithAttributes("event", "custom", "label", "emoji", "value", "1");
    }

    @Override
    public final void onCustomActionClick() {
        // Builds a DEL key-down event marked as coming from the soft keyboard and sends it to the
        // field, so the backspace action deletes the way a real backspace does; no key-up is sent.
        final KeyEvent backSpaceKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        this.nameInput.dispatchKeyEvent(backSpaceKeyEvent);
    }

    /**
     * Runs from the loader's success callback: it gives the field the detector, then builds the
     * emoji categories for the media keyboard.
     */
    private void setupEmojiDetector(final EmojiDetector emojiDetector) {
        this.nameInput.setEmojiDetector(emojiDetector);
        this.emojiLayoutSource = new EmojiCategories(this.getContext(), EmojiLookup.emojiGroups);

        final EmojiCategories source = this.emojiLayoutSource;
        final MediaKeyboardFragment container = this.mediaKeyboard;
        // The content is set up only when both the categories and the media keyboard exist.
        if (source != null && container != null) {
            final List<Category> data = source.categories;
            final Resources resources = this.getResources();
            final MediaKeyboardFragment.Builder builder = new MediaKeyboardFragment.Builder()
                    .setCategories(data)
                    .setSpans(resources.getInteger(AppResources.IntegerRes.emojiColsPortrait), resources.getInteger(AppResources.IntegerRes.emojiColsLandscape))
                    .setRecents("emojify_v2", resources.getInteger(AppResources.IntegerRes.emojiRecentsLimitRows));
            // The backspace icon marks the custom action, which is handled by onCustomActionClick.
            builder.customActionIcon = AppResources.DrawableRes.ic_backspace;
            MediaKeyboardFragment.setupContent(container, builder);
        }
    }

    private static void logInitError(Throwable e) {
        Logger2.error("RoomMainSettingsFragment", "Failed to initialize EmojiDetector", e);
    }

    // Closes the media keyboard if it is open and reports whether it did.
    @Override
    public final boolean isChecked() {
        boolean checked = this.mediaKeyboard.hideIfVisible();
        // The toggle and the flag are reset only when a visible keyboard was actually hidden, so a
        // false result changes nothing.
        if (checked) {
            emojiToggle.toggle();
            mediaKeyboardOpen = false;
        }
        return checked;
    }
}
