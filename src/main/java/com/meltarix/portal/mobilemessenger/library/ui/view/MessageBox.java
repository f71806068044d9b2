/*
 * MessageBox is a ScrollView-based chat composer that inflates its own layout and binds an
 * emoji-aware edit text, a send button and the emoji, real-emotion, media and giphy buttons. The
 * clickable buttons share one ActionClickListener, and two text watchers keep the send button, the
 * action row, the real-emotion button and the character count in step with the text. Media capture
 * goes from a permission check to handlePermissionRequest, which launches activities through the
 * host fragment under fixed request codes; the host later passes the remembered photoFile or
 * videoFile to handleCapturedMedia. The host must supply the fragment, the callbacks, the media
 * keyboard and the emoji detector, and the media keyboard is only configured once both of the last
 * two are present. Pending file paths, the mode flags and the keyboard state are written to
 * MessageBoxState and restored from it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.MediaKeyboardFragment;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiEditText;
import com.meltarix.portal.emojify.lookup.EmojiLookup;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.rx.TextViewTextChanges;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PermissionDeniedDialog;
import com.meltarix.portal.mobilemessenger.library.ui.misc.EmojiCategories;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.ImageIntents;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/**
 * Implements the media keyboard listeners so that a tapped emoji is inserted at the cursor and the
 * keyboard's custom action, shown with a backspace icon, deletes like the Delete key.
 */
public class MessageBox extends ScrollView implements MediaKeyboardFragment.OnCustomActionListener, MediaKeyboardFragment.OnItemSelectedListener {
    public static final String TAG = "MessageBox";

    /**
     * Kept as a field so setImageIconsEnabled can switch its imageIconsEnabled flag after
     * setListeners has created and attached it.
     */
    private CharCountWatcher charCountWatcher;

    /**
     * Filled by the injection in init, which is skipped in the layout editor, so in edit mode this
     * and the other injected fields stay null.
     */
    @Inject
    public InputMethodManager inputMethodManager;

    @Inject
    public MediaMimeTypes mimeTypes;

    public EmojiEditText editText;
    ImageButton sendButton;
    public ToggleEmojiButton emojiButton;
    CharacterCountTextView charCountView;
    ViewGroup actionsLayout;
    ImageButton imageButton;
    ImageButton videoButton;
    ImageButton cameraButton;
    ImageButton realEmotionButton;
    ImageButton giphyButton;
    ImageButton closeGiphyButton;
    View giphyPoweredByView;

    /**
     * Supplied through setMediaKeyboard; the click paths for the edit text and the emoji button
     * use it directly, so it is expected to be set before those views can be clicked.
     */
    MediaKeyboardFragment mediaKeyboard;
    EmojiCategories emojiProvider;

    /**
     * Diameter in pixels of the oval outline that clips the send button.
     */
    int sendButtonSize;
    boolean isTablet;

    // Real emotion mode
    private int realEmotionsCount = 0;
    /**
     * Selects the stricter limits in applyInputLimits and makes sendMessage turn newlines into
     * spaces.
     */
    boolean realEmotionMode;
    int defaultMaxChars;
    int maxCharsRealEmotion;
    int realEmotionMaxLines;
    int baseMaxLines;

    private SharedPreferences preferences;

    /**
     * Read by the send-button text watcher, so a disabled state also keeps the send button off
     * while typing.
     */
    boolean actionButtonsEnabled = true;

    /**
     * Category index restored from saved state and waiting for setupMediaKeyboard; -1 means
     * nothing is pending.
     */
    private int pendingEmojiCategory;

    private boolean takeImageEnabled;
    private boolean takeVideoEnabled;
    private boolean voiceRecognitionSupported;

    /**
     * While true, setActionsVisibility returns without touching the action row, so text changes
     * cannot bring the media buttons back over the giphy UI.
     */
    boolean giphyKeyboardOpen;

    /**
     * Target file of the last camera launch; it is saved as a path in MessageBoxState so the host
     * can still find it after the view is recreated.
     */
    public File photoFile;
    public File videoFile;

    /**
     * May be null; every use in this class checks it first.
     */
    public Callbacks callbacks;
    /**
     * Host fragment used to start activities for result, to request permissions and to show the
     * permission dialog.
     */
    androidx.fragment.app.Fragment fragment;

    @Inject
    public FileStorage storageProvider;

    /**
     * Every constructor calls init, so construction from code and inflation from XML set up the
     * same state.
     */
    public MessageBox(final Context context) {
        super(context);
        init();
    }

    public MessageBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only callable on API 21 and later, where the four-argument View constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageBox(final Context context, final AttributeSet attrs, final int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * The order matters: views must be inflated before bindViews, bound before tinting and
     * listeners, and isTablet must be read from resources before the final setActionsVisibility
     * call, which reads it.
     */
    private void init() {
        // Let dagger do the magic
        if (!isInEditMode()) {
            // Injection is skipped in the layout editor, where the messenger component is not
            // available.
            MessengerLibrary.INSTANCE.getComponent().inject(this);
        }

        // Create the view
        inflate(getContext(), AppResources.Layout.view_message_box, this);
        bindViews();
        applyTint();
        setListeners();
        if (!isInEditMode()) {
            // Skipped in the layout editor, so previews neither disable the send button nor add
            // its text watcher.
            setupSendButtonState();
        }

        // Read values from resources
        sendButtonSize = getResources().getDimensionPixelSize(AppResources.Dimen.send_button_size);
        isTablet = getResources().getBoolean(AppResources.BoolRes.isTablet);
        defaultMaxChars = getResources().getInteger(AppResources.IntegerRes.defaultMaxChar);
        maxCharsRealEmotion = getResources().getInteger(AppResources.IntegerRes.maxCharRealEmotion);
        realEmotionMaxLines = getResources().getInteger(AppResources.IntegerRes.realEmotionTextMaxLines);
        baseMaxLines = getResources().getInteger(AppResources.IntegerRes.baseTextMaxLines);

        // Others
        pendingEmojiCategory = -1;
        takeImageEnabled = true;
        takeVideoEnabled = true;

        setActionsVisibility(VISIBLE);
    }

    /**
     * The code treats a null actionsLayout as the layout variant without the media action row, and
     * guards the image, camera, video and giphy buttons with that check.
     */
    private void bindViews() {
        editText = (EmojiEditText) findViewById(AppResources.Id.chat_message_edit_text);
        sendButton = (ImageButton) findViewById(AppResources.Id.btnSend);
        emojiButton = (ToggleEmojiButton) findViewById(AppResources.Id.imgSmiley);
        // Real Emotions
        realEmotionButton = (ImageButton) findViewById(AppResources.Id.imgSelectRealEmotion);
        charCountView = (CharacterCountTextView) findViewById(AppResources.Id.editTextCharCount);
        //Giphy
        giphyPoweredByView = findViewById(AppResources.Id.imgPoweredByGiphy);
        actionsLayout = (ViewGroup) findViewById(AppResources.Id.message_box_actions_layout);
        imageButton = (ImageButton) findViewById(AppResources.Id.imgSelectImage);
        videoButton = (ImageButton) findViewById(AppResources.Id.imgVideo);
        cameraButton = (ImageButton) findViewById(AppResources.Id.imgSelectCam);
        giphyButton = (ImageButton) findViewById(AppResources.Id.imgGiphy);
        closeGiphyButton = (ImageButton) findViewById(AppResources.Id.btnCloseGiphyKeyboard);
    }

    private void applyTint() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Resolves the generalTintColor theme attribute for the current context, and the same
        // value is applied to every tinted button.
        int tintColor = MessengerUtils.getThemeResourceId(context, AppResources.Attr.generalTintColor);
        DrawableUtils.tint(emojiButton, tintColor);
        // Real Emotions
        DrawableUtils.tint(realEmotionButton, tintColor);
        if (actionsLayout != null) {
            DrawableUtils.tint(imageButton, tintColor);
            DrawableUtils.tint(cameraButton, tintColor);
            DrawableUtils.tint(videoButton, tintColor);
            DrawableUtils.tint(giphyButton, tintColor);
            DrawableUtils.tint(closeGiphyButton, tintColor);
        }
    }

    private void setListeners() {
        final ActionClickListener actionClickListener = new ActionClickListener();
        sendButton.setOnClickListener(actionClickListener);
        emojiButton.setOnClickListener(actionClickListener);
        editText.setOnClickListener(actionClickListener);
        // Real Emotions
        realEmotionButton.setOnClickListener(actionClickListener);
        // Portrait and Tablet
        if (actionsLayout != null) {
            imageButton.setOnClickListener(actionClickListener);
            cameraButton.setOnClickListener(actionClickListener);
            videoButton.setOnClickListener(actionClickListener);
            giphyButton.setOnClickListener(actionClickListener);
            closeGiphyButton.setOnClickListener(actionClickListener);
        }

        // Text change listeners
        charCountWatcher = new CharCountWatcher();
        editText.addTextChangedListener(charCountWatcher);
        // The keyboard's Send action goes through the same sendMessage path as the send button;
        // returning true marks the action as consumed.
        editText.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }
            return false;
        });
    }

    /**
     * The send button starts disabled and is re-evaluated after every edit. For example, typing
     * "hi" with actionButtonsEnabled true enables it, and clearing the field disables it again.
     */
    private void setupSendButtonState() {
        sendButton.setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(actionButtonsEnabled && !TextUtils.isEmpty(s));
            }
        });
        // Outline providers and outline clipping exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupOutline();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOutline() {
        sendButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is drawn from the view's origin with the fixed sendButtonSize rather
                // than the measured view size.
                outline.setOval(0, 0, sendButtonSize, sendButtonSize);
            }
        });
        sendButton.setClipToOutline(true);
    }

    /**
     * Builds the emoji categories from EmojiLookup.emojiGroups and then tries the media keyboard
     * setup, which only proceeds once a keyboard has also been supplied.
     */
    public void setEmojiDetector(EmojiDetector detector) {
        editText.setEmojiDetector(detector);
        emojiProvider = new EmojiCategories(getContext(), EmojiLookup.emojiGroups);
        setupMediaKeyboard();
    }

    /**
     * The flag is also read by setActionsVisibility, so later visibility changes keep the camera
     * button hidden while it is false.
     */
    public void setTakeImageEnabled(boolean enabled) {
        takeImageEnabled = enabled;
        if (actionsLayout != null) {
            // Portrait/Tablet
            cameraButton.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setTakeVideoEnabled(boolean enabled) {
        takeVideoEnabled = enabled;
        if (actionsLayout != null) {
            // Portrait/Tablet
            videoButton.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setVoiceRecognitionSupported(boolean supported) {
        voiceRecognitionSupported = supported;
    }

    private void focusEditText() {
        editText.requestFocus();
    }

    /**
     * Posted to the edit text's message queue, so focus is requested after pending layout work
     * rather than during the caller's frame.
     */
    public final void focusEditTextAsync() {
        editText.post(this::focusEditText);
    }

    /**
     * The flag is stored at once so the text watcher honours it immediately, while the button
     * updates run later on the UI thread.
     */
    public void setActionButtonsEnabledState(final boolean enabled) {
        actionButtonsEnabled = enabled;
        post(() -> updateSendEnabled(enabled));
    }

    /**
     * Only the send, emoji, image, camera and video buttons are changed; the giphy and
     * real-emotion buttons keep their state.
     */
    private void updateSendEnabled(final boolean enabled) {
        sendButton.setEnabled(enabled && !TextUtils.isEmpty(editText.getText()));

        emojiButton.setEnabled(enabled);
        if (actionsLayout != null) {
            // Portrait/Tablet only
            imageButton.setEnabled(enabled);
            cameraButton.setEnabled(enabled);
            videoButton.setEnabled(enabled);
        }
    }

    public void setCallbacks(final Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setFragment(androidx.fragment.app.Fragment fragment) {
        this.fragment = fragment;
    }

    public void setMediaKeyboard(MediaKeyboardFragment keyboard) {
        mediaKeyboard = keyboard;
        setupMediaKeyboard();
    }

    /**
     * Called from both setEmojiDetector and setMediaKeyboard, and returns early until both the
     * emoji provider and the keyboard exist, so the setters can be called in either order.
     */
    private void setupMediaKeyboard() {
        if (emojiProvider == null || mediaKeyboard == null) {
            return;
        }

        List<Category> categories = emojiProvider.categories;
        Resources resources = getResources();
        MediaKeyboardFragment.Builder builder = new MediaKeyboardFragment.Builder()
                .setCategories(categories)
                .setSpans(
                        resources.getInteger(AppResources.IntegerRes.emojiColsPortrait),
                        resources.getInteger(AppResources.IntegerRes.emojiColsLandscape))
                .setRecents("emojify_v2", resources.getInteger(AppResources.IntegerRes.emojiRecentsLimitRows));
        // This icon belongs to the custom action that reaches onCustomActionClick, which deletes
        // one character.
        builder.customActionIcon = AppResources.DrawableRes.ic_backspace;

        // Setup the content
        MediaKeyboardFragment.setupContent(mediaKeyboard, builder);

        // A category restored from the saved state before the setup has completed is selected now.
        if (pendingEmojiCategory >= 0) {
            // Cleared after use so a later setup does not jump back to the restored category.
            mediaKeyboard.selectCategory(pendingEmojiCategory);
            pendingEmojiCategory = -1;
        }
    }

    /**
     * Moves the cursor to the end of the new text; text must be non-null because its length is
     * read.
     */
    public void setText(final String text) {
        editText.setText(text);
        editText.setSelection(text.length());
    }

    /**
     * Returns an empty string instead of null when the editable is missing.
     */
    public String getText() {
        CharSequence text = editText.getText();
        return text != null ? text.toString() : "";
    }

    /**
     * Acts only in portrait or on tablets, when the action row exists and the giphy keyboard is
     * closed. The row itself is always made visible, and only the buttons inside take the given
     * visibility; camera and video stay GONE while disabled.
     */
    final void setActionsVisibility(int visibility) {
        // Portrait/Tablet only
        if (!(isPortrait() || isTablet) || actionsLayout == null || giphyKeyboardOpen) {
            return;
        }
        cameraButton.setVisibility(takeImageEnabled ? visibility : GONE);
        imageButton.setVisibility(visibility);
        videoButton.setVisibility(takeVideoEnabled ? visibility : GONE);
        actionsLayout.setVisibility(VISIBLE);
    }

    /**
     * Updates the count and immediately re-evaluates whether the real-emotion button should show.
     */
    public void setRealEmotionsCount(int realEmotions) {
        Logger2.verbose(TAG, realEmotions + " RE now available");
        realEmotionsCount = realEmotions;
        updateRealEmotionButton();
    }

    /**
     * Strictly more than 8: a count of 8 hides the real-emotion button and 9 allows it.
     */
    private boolean hasManyRealEmotions() {
        return realEmotionsCount > 8;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Disabling hides the action row and the real-emotion button; enabling only sets the flag, and
     * the watcher restores the views on the next text change.
     */
    public void setImageIconsEnabled(boolean enabled) {
        charCountWatcher.imageIconsEnabled = enabled;
        if (!enabled) {
            if (actionsLayout != null) {
                actionsLayout.setVisibility(GONE);
            }
            realEmotionButton.setVisibility(GONE);
        }
    }

    /**
     * Shows the button only when there are more than 8 real emotions and the text has at most 100
     * characters. For example, 9 emotions with 100 characters shows it, while 9 emotions with 101
     * characters, or 8 emotions with any text, hides it.
     */
    final void updateRealEmotionButton() {
        boolean useLimit = getText().length() <= 100;
        if (hasManyRealEmotions() && useLimit) {
            if (realEmotionButton.getVisibility() != VISIBLE) {
                realEmotionButton.setVisibility(VISIBLE);
            }
        } else {
            realEmotionButton.setVisibility(GONE);
        }
    }

    /* Applies the input limits of the current mode (real emotion mode, a.k.a. "special text mode")
     * - sets the input filter (character limit)
     * - sets single/multiline input mode
     * - keep the selection when possible
     */
    private void applyInputLimits() {
        // The selection is captured first because changing the filters and the single-line mode
        // below can move the cursor.
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        int limit = realEmotionMode ? maxCharsRealEmotion : defaultMaxChars;
        // Replaces the whole filter array, so any other filter set on editText earlier is dropped;
        // a LengthFilter limits later input and does not trim text already present.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        editText.setSingleLine(realEmotionMode);
        editText.setMaxLines(realEmotionMode ? realEmotionMaxLines : baseMaxLines);
        editText.setSelection(selectionStart, selectionEnd);
    }

    final void showKeyboard() {
        // toggleSoftInput shows the input method when it is hidden and otherwise hides it only if
        // it was shown implicitly.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public final void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Whitespace-only text is ignored. Because the send button's enabled state is checked, the IME
     * Send action also respects actionButtonsEnabled.
     */
    final void sendMessage() {
        String text = editText.getText().toString();
        if (text.trim().length() == 0) {
            return;
        }

        if (sendButton.isEnabled()) {
            if (realEmotionMode) {
                // Convert \n to space
                text = text.replace('\n', ' ');
            }
            // The field is cleared only when the callback accepts the text, so a rejected send
            // keeps the draft.
            if (callbacks != null && callbacks.onSendMessage(text)) {
                editText.setText("");
            }
        }
    }

    public final void showSnackbarRes(int resId) {
        String message = getResources().getString(resId);
        showSnackbar(message);
    }

    private void showSnackbar(String message) {
        // Creates a long-duration snackbar anchored to this view and passes it to
        // MessengerUtils.styleSnackbar.
        Snackbar snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG);
        MessengerUtils.styleSnackbar(snackbar, getContext());
    }

    /**
     * If createMediaFile returns null it has already shown a snackbar, and nothing is launched.
     * Otherwise photoFile is set before the launch so that handleCapturedMedia and the saved state
     * can find the target.
     */
    private void launchCamera() {
        final File tmpFile = createMediaFile(Environment.DIRECTORY_PICTURES, "picture-", ".jpg");
        if (tmpFile != null) {
            photoFile = tmpFile;

            final Intent intent;
            // Devices whose brand matches get a plain capture intent with no output file, so the
            // result may arrive as the Intent's data URI, which handleCapturedMedia then copies
            // into the empty target file.
            if (isNotHtcDevice()) {
                intent = ImageIntents.createCaptureIntent(
                        getContext(),
                        MediaStore.ACTION_IMAGE_CAPTURE,
                        tmpFile);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            // The result is delivered to the fragment's onActivityResult under this request code.
            fragment.startActivityForResult(intent, 13372);
            Analytics.trackAction("camera");
        }
    }

    private void launchVideoCapture() {
        // The file name has no extension, only "capture" followed by the current time in
        // milliseconds.
        File tmpFile = createMediaFile(Environment.DIRECTORY_MOVIES, "capture", "");
        if (tmpFile != null) {
            videoFile = tmpFile;

            Intent intent;
            if (isNotHtcDevice()) {
                intent = ImageIntents.createCaptureIntent(
                        getContext(),
                        MediaStore.ACTION_VIDEO_CAPTURE,
                        tmpFile);
            } else {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            }

            // 100 × 1024 × 1024 = 104,857,600 bytes, passed as the size limit the capture app
            // should respect.
            long maxSize = 100L * 1024 * 1024;
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxSize);
            fragment.startActivityForResult(intent, 2069);
        }
    }

    /**
     * A null Build.BRAND is treated as an empty string and so counts as not matching the marker,
     * which makes the method return true.
     */
    private static boolean isNotHtcDevice() {
        String manufacturer = Build.BRAND != null ? Build.BRAND.toUpperCase() : "";
        return !manufacturer.contains("HTC");
    }

    /**
     * Returns a file named prefix, current milliseconds and suffix, for example
     * "picture-<millis>.jpg", inside the cache directory for dirType. It returns null with a
     * snackbar when the device has no camera feature, when there is no cache directory, or when
     * the file cannot be created.
     */
    private File createMediaFile(String dirType, String prefix, String suffix) {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            File dir = storageProvider.getCacheFile(dirType);
            if (dir == null) {
                showSnackbarRes(AppResources.StringRes.msg_chat_error_sd_card);
                return null;
            }

            File file = new File(dir, prefix + System.currentTimeMillis() + suffix);
            try {
                if (!file.exists()) {
                    // The result of mkdirs is not checked; if the directory is missing,
                    // createNewFile fails and the IOException branch handles it.
                    new File(file.getParent()).mkdirs();
                    // The new file is empty, and handleCapturedMedia later reads a length of 0 as
                    // not yet written.
                    file.createNewFile();
                }
                return file;
            } catch (IOException e) {
                Logger2.error(TAG, "Could not create file", e);
                showSnackbarRes(AppResources.StringRes.msg_chat_error_sd_card_unavailable);
                return null;
            }

        } else {
            showSnackbarRes(AppResources.StringRes.msg_chat_error_camera_unavailable);
            return null;
        }
    }

    /**
     * Runs in three stages: first it copies a returned data URI into the still-empty target, then
     * it waits for the file to gain bytes, then it returns a file Uri. A file still empty after
     * the wait still yields a Uri, with an error snackbar shown.
     */
    public final Uri handleCapturedMedia(File requested, Intent data) {
        // If the requested file is still empty but the Intent carries a URI, copy the URI's content
        // into the requested file (and delete the original).
        if (data != null && data.getData() != null && requested != null && requested.length() == 0) {
            if (!copyUriToFile(requested, data.getData())) {
                return null;
            }
        }

        Logger2.verbose(TAG, "Captured file len: " + (requested != null ? requested.length() : "N/A"));
        if (requested != null) {
            long started = System.currentTimeMillis();
            // Polls every 200 ms for up to 10 seconds, about 50 checks, blocking the calling
            // thread while the capture app finishes writing.
            while (requested.length() == 0L) {
                if (System.currentTimeMillis() - started < 10000L) {
                    try {
                        Thread.sleep(200);
                        Logger2.verbose(TAG, "File len after waiting: " + requested.length());
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged, and polling goes on until the
                        // deadline.
                        Logger2.debug(TAG, null, e);
                    }
                } else {
                    break;
                }
            }
        }

        try {
            if ((requested == null) || (requested.length() <= 0L)) {
                showSnackbarRes(AppResources.StringRes.msg_chat_error_receiving_media_file);
            }
            return Uri.fromFile(requested);
        } catch (Exception e) {
            Logger2.error(TAG, "Cannot get URI for file", e);
            showSnackbarRes(AppResources.StringRes.msg_chat_error_receiving_media_file);
            return null;
        }
    }

    /**
     * Precondition: the target must be empty, which the caller checks before calling. After a
     * successful copy the original is deleted both through the content resolver and as a plain
     * path; a failure there is only logged and still returns true.
     */
    private boolean copyUriToFile(File requested, Uri uri) {
        if (requested.length() != 0) {
            // Only an empty target file may be overwritten
            throw new IllegalStateException("Intent & file data available");
        }

        Logger2.verbose(TAG, "Copying URI from Intent to File: " + uri);
        try {
            InputStream stream = getContext().getContentResolver().openInputStream(uri);
            try {
                FileOutputStream output = new FileOutputStream(requested);
                try {
                    long bytes = StreamUtils.copy(stream, output);
                    Logger2.verbose(TAG, "Copied file with size: " + bytes);
                } finally {
                    StreamUtils.closeQuietly(output);
                }
            } finally {
                StreamUtils.closeQuietly(stream);
            }
            try {
                int deleted = getContext().getContentResolver().delete(uri, null, null);
                Logger2.verbose(TAG, "Deleted original: " + deleted);
                new File(uri.getPath()).delete();
            } catch (Exception e) {
                Logger2.error(TAG, "Could not delete original", e);
            }
            return true;
        } catch (IOException e) {
            Logger2.error(TAG, "Cannot copy file", e);
            // The partially written target is deleted and false is returned, which makes
            // handleCapturedMedia return null.
            boolean deleted = requested.delete();
            Logger2.verbose(TAG, "Deleted target file: " + deleted);
            showSnackbarRes(AppResources.StringRes.msg_chat_error_receiving_media_file);
            return false;
        }
    }

    private void launchImagePicker() {
        hideKeyboard();

        Intent intent = MediaPickerActivity.createIntent(fragment.getActivity());
        // The result arrives at the fragment under this request code, separate from the camera and
        // video codes.
        fragment.startActivityForResult(intent, 13373);
        Analytics.trackAction("imagepicker");
    }

    /**
     * If the model already starts with the manufacturer, only the model is capitalized; otherwise
     * the capitalized manufacturer is prefixed. For example, "maker" with "maker one" gives "Maker
     * one", and "maker" with "One" gives "Maker One".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Only the first character changes; null or empty input gives "", and a string that already
     * starts upper-case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }

        return Character.toUpperCase(first) + s.substring(1);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new MessageBoxState(
                superState,
                photoFile != null ? photoFile.getAbsolutePath() : null,
                videoFile != null ? videoFile.getAbsolutePath() : null,
                mediaKeyboard != null ? mediaKeyboard.viewPager.getCurrentItem() : -1,
                realEmotionMode,
                realEmotionsCount,
                emojiButton.showingEmojiIcon,
                editText.hasFocus(),
                giphyKeyboardOpen);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this class.
        MessageBoxState savedState = (MessageBoxState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        if (savedState.futurePhotoFile != null) {
            photoFile = new File(savedState.futurePhotoFile);
            Logger2.verbose(TAG, "Restored photo: " + photoFile.getAbsolutePath());
        }
        if (savedState.futureVideoFile != null) {
            videoFile = new File(savedState.futureVideoFile);
            Logger2.verbose(TAG, "Restored video: " + videoFile.getAbsolutePath());
        }

        // Not applied here; it waits until setupMediaKeyboard runs with both a keyboard and an
        // emoji provider present.
        pendingEmojiCategory = savedState.selectedEmojiCategory;
        realEmotionMode = savedState.realEmotionMode;

        // Position view elements for the current state
        if (realEmotionMode) {
            charCountView.setVisibility(VISIBLE);
            if (isPortrait() || isTablet) {
                giphyButton.setVisibility(GONE);
            }
        }

        // Toggles once so the emoji button's icon matches the saved one.
        if (!savedState.showButtonEmoji) {
            emojiButton.toggle();
        }

        // The soft keyboard is reopened only when it had focus and the emoji button was showing
        // its emoji icon.
        if (savedState.keyboardOpened && savedState.showButtonEmoji) {
            showKeyboard();
        }

        // The giphy keyboard state is restored only on tablets; elsewhere the restored flag is
        // ignored.
        if (isTablet) {
            setGiphyKeyboardState(savedState.giphyKeyboardOpened);
        }

        // Re-evaluates the real-emotion button for the restored count, then applies the input
        // limits of the restored mode.
        setRealEmotionsCount(savedState.realEmotionCount);
        applyInputLimits();
    }

    public final boolean isMediaKeyboardShown() {
        // Counts as shown only when visible and not in the middle of an animation.
        return mediaKeyboard.isVisible() && !mediaKeyboard.animating;
    }

    /**
     * Entering the mode opens the soft keyboard unless the media keyboard is visible, and hides
     * the media buttons and the giphy button. Leaving it restores the media buttons only when the
     * text is empty, matching what CharCountWatcher would show. The callback runs before the new
     * input limits are applied.
     */
    public final void toggleRealEmotionMode() {
        realEmotionMode = !realEmotionMode;
        if (realEmotionMode) {
            if (!mediaKeyboard.isVisible()) {
                showKeyboard();
            }

            // Portrait/Tablet
            if (isPortrait() || isTablet) {
                setActionsVisibility(GONE);
                giphyButton.setVisibility(GONE);
            }

            charCountView.setVisibility(VISIBLE);
        } else {
            if (getText().length() == 0) {
                setActionsVisibility(VISIBLE);
            }

            charCountView.setVisibility(GONE);
            // Portrait/Tablet
            if (isPortrait() || isTablet) {
                // Restore giphy button
                giphyButton.setVisibility(VISIBLE);
            }
        }

        if (callbacks != null) {
            callbacks.onRealEmotionModeChanged(realEmotionMode);
        }
        applyInputLimits();
    }

    public final void toggleGiphyKeyboard() {
        // The views are updated before the callback so the listener sees the new state.
        setGiphyKeyboardState(!giphyKeyboardOpen);
        if (callbacks == null) {
            return;
        }
        if (giphyKeyboardOpen) {
            callbacks.onGiphyKeyboardOpened();
        } else {
            callbacks.onGiphyKeyboardClosed();
        }
    }

    /**
     * Opening swaps the hint, shows the powered-by view and the close button, and hides the send
     * button and the action row. Because giphyKeyboardOpen is set first, setActionsVisibility does
     * nothing until it is closed again.
     */
    private void setGiphyKeyboardState(boolean isOpened) {
        giphyKeyboardOpen = isOpened;
        editText.setHint(giphyKeyboardOpen ? AppResources.StringRes.msg_chat_giphy_hint :
                AppResources.StringRes.msg_chat_hint);
        giphyPoweredByView.setVisibility(giphyKeyboardOpen ? VISIBLE : GONE);
        closeGiphyButton.setVisibility(giphyKeyboardOpen ? VISIBLE : GONE);
        sendButton.setVisibility(giphyKeyboardOpen ? GONE : VISIBLE);
        actionsLayout.setVisibility(!giphyKeyboardOpen ? VISIBLE : GONE);
    }

    /**
     * Per the branch comments, a true result from ImageIntents.requestImagePermissions means
     * permission is already held, so the action runs and the permanent-denial flag is cleared.
     * Otherwise a dialog appears only if a permanent denial was recorded earlier.
     */
    final void handlePermissionGranted(int requestCode) {
        if (ImageIntents.requestImagePermissions(fragment, requestCode)) {
            // Already have permission
            handlePermissionRequest(requestCode);
            setPermissionDeniedPermanently(false);
        } else if (isPermissionDeniedPermanently()) {
            // Permission was denied permanently before -- tell the user to go to settings
            showPermissionDeniedDialog();
        }
    }

    /**
     * The preferences are opened lazily on first use, and the flag persists across views and app
     * restarts under the "message_box" file.
     */
    final void setPermissionDeniedPermanently(boolean denied) {
        if (preferences == null) {
            preferences = getContext().getSharedPreferences("message_box", Context.MODE_PRIVATE);
        }
        preferences.edit()
                .putBoolean("permission_denied_permanently", denied)
                .apply();
    }

    final boolean isPermissionDeniedPermanently() {
        if (preferences == null) {
            preferences = getContext().getSharedPreferences("message_box", Context.MODE_PRIVATE);
        }
        return preferences.getBoolean("permission_denied_permanently", false);
    }

    /**
     * Maps request code 22 to the camera, 24 to video capture and 21 to the image picker, and logs
     * any other code. The camera and video paths hide the soft keyboard first; the picker hides it
     * itself.
     */
    public final void handlePermissionRequest(int requestCode) {
        switch (requestCode) {
            case 22:
                hideKeyboard();
                launchCamera();
                break;
            case 24:
                hideKeyboard();
                launchVideoCapture();
                break;
            case 21:
                launchImagePicker();
                break;
            default:
                Logger2.warn(TAG, "Unexpected permission request code: " + requestCode);
                break;
        }
    }

    final void showPermissionDeniedDialog() {
        int message = ImageIntents.permissionDeniedMessage(getContext());
        PermissionDeniedDialog dialog = PermissionDeniedDialog.newInstance(AppResources.StringRes.msg_chat_title_storage_permission_denied, message);
        dialog.show(fragment.getFragmentManager(), PermissionDeniedDialog.TAG);
    }

    /**
     * Only records a permanent denial, meaning a denied permission whose rationale the fragment no
     * longer shows, and stops at the first one; it launches nothing on grant. The two arrays are
     * read as parallel.
     */
    public final void handlePermissionResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                setPermissionDeniedPermanently(true);
                break;
            }
        }
    }

    @Override
    public final void onItemSelected(Category category, Item item) {
        String text = item.id;

        Editable editable = editText.getText();
        // Min and max are used because a backward selection has its start after its end; for
        // example, a selection from 5 to 2 replaces the characters 2 to 5.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());

        // The item's id is the inserted text, and it replaces any selected text or is inserted at
        // the cursor.
        editable.replace(start, end, text);
        Analytics.trackEventWithAttributes(
                "event",
                "custom",
                "label",
                "emoji",
                "value",
                "1");
    }

    @Override
    public final void onCustomActionClick() {
        // A synthetic DEL key-down flagged as coming from the soft keyboard makes editText delete
        // just as a backspace key would.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }

    public final Observable<com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent> textChanges() {
        // share() lets several subscribers use one underlying text-change subscription on
        // editText.
        return TextViewTextChanges.textChanges(editText)
                .share();
    }

    /**
     * onSendMessage returns whether the message was accepted, and sendMessage clears the field
     * only on true.
     */
    public interface Callbacks {
        void onImageCaptured(Uri data);

        void onVideoCaptured(Uri data);

        void onMediaSelected(Uri uri, String mimeType);

        boolean onSendMessage(String text);

        void onRealEmotionModeChanged(boolean enabled);

        void onGiphyKeyboardOpened();

        void onGiphyKeyboardClosed();
    }

    /**
     * Dispatches by comparing the clicked view with the bound fields, so each view handled must
     * have been set up through setListeners.
     */
    final class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == sendButton) {
                sendMessage();
            } else if (view == editText) {
                // Tapping the text field while the media keyboard is fully shown flips the emoji
                // icon back, and the media keyboard is faded out in either case.
                if (isMediaKeyboardShown()) {
                    emojiButton.toggle();
                }
                mediaKeyboard.fadeOut();
            } else if (view == emojiButton) {
                if (mediaKeyboard.isVisible()) {
                    // Hide the media keyboard, then show the soft keyboard after a short delay
                    mediaKeyboard.fadeOut();
                    // The 200 ms delay separates hiding one keyboard from showing the other; the
                    // icon is toggled in both branches.
                    postDelayed(this::showKeyboardAction, 200L);
                } else {
                    // Hide the soft keyboard, then show the media keyboard after a short delay
                    hideKeyboard();
                    postDelayed(this::showMediaKeyboardAction, 200L);
                }
                emojiButton.toggle();
            } else if (view == imageButton) {
                // Unlike camera and video, the image button checks the storage permission
                // directly, and request code 21 matches the picker case in
                // handlePermissionRequest.
                int permission = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    // We have permission - launch image intent
                    handlePermissionRequest(21);
                    setPermissionDeniedPermanently(false);
                } else if (permission == PackageManager.PERMISSION_DENIED) {
                    // Don't have permission - request it unless it was denied permanently,
                    // otherwise prompt user to go to Settings
                    if (!isPermissionDeniedPermanently()) {
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                    } else {
                        showPermissionDeniedDialog();
                    }
                }
            } else if (view == cameraButton) {
                handlePermissionGranted(22);
            } else if (view == videoButton) {
                handlePermissionGranted(24);
            } else if (view == realEmotionButton) {
                toggleRealEmotionMode();
            } else if (view == giphyButton || view == closeGiphyButton) {
                toggleGiphyKeyboard();
            }
        }

        private void showKeyboardAction() {
            showKeyboard();
        }

        private void showMediaKeyboardAction() {
            mediaKeyboard.slideIn();
        }
    }

    /**
     * Active only while imageIconsEnabled is true. Empty text outside real-emotion mode shows the
     * action buttons and any text hides them; for example, typing "a" hides them and deleting back
     * to "" shows them again.
     */
    final class CharCountWatcher implements TextWatcher {
        boolean imageIconsEnabled;

        @Override
        public void afterTextChanged(Editable editable) {
            if (imageIconsEnabled) {
                int textLength = editable.length();
                if (textLength <= 0 && !realEmotionMode) {
                    setActionsVisibility(VISIBLE);
                } else {
                    setActionsVisibility(GONE);
                }
                updateRealEmotionButton();
                charCountView.setCharCount(textLength);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * writeToParcel must write the fields in the same order the Parcel constructor reads them;
     * booleans travel as 1 or 0 and are read back as greater than 0.
     */
    static final class MessageBoxState extends View.BaseSavedState {
        final String futurePhotoFile;
        final String futureVideoFile;
        /**
         * -1 when no media keyboard was set at save time.
         */
        final int selectedEmojiCategory;
        final boolean realEmotionMode;
        final int realEmotionCount;
        final boolean showButtonEmoji;
        final boolean keyboardOpened;
        final boolean giphyKeyboardOpened;

        MessageBoxState(Parcelable superState,
                        String photoFile,
                        String videoFile,
                        int selectedEmojiCategory,
                        boolean realEmotionMode,
                        int realEmotionCount,
                        boolean showButtonEmoji,
                        boolean keyboardOpened,
                        boolean giphyKeyboardOpened) {
            super(superState);
            futurePhotoFile = photoFile;
            futureVideoFile = videoFile;
            this.selectedEmojiCategory = selectedEmojiCategory;
            this.realEmotionMode = realEmotionMode;
            this.realEmotionCount = realEmotionCount;
            this.showButtonEmoji = showButtonEmoji;
            this.keyboardOpened = keyboardOpened;
            this.giphyKeyboardOpened = giphyKeyboardOpened;
        }

        MessageBoxState(Parcel source) {
            super(source);

            futurePhotoFile = source.readString();
            futureVideoFile = source.readString();
            selectedEmojiCategory = source.readInt();
            realEmotionMode = source.readInt() > 0;
            realEmotionCount = source.readInt();
            showButtonEmoji = source.readInt() > 0;
            keyboardOpened = source.readInt() > 0;
            giphyKeyboardOpened = source.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeString(futurePhotoFile);
            dest.writeString(futureVideoFile);
            dest.writeInt(selectedEmojiCategory);
            dest.writeInt(realEmotionMode ? 1 : 0);
            dest.writeInt(realEmotionCount);
            dest.writeInt(showButtonEmoji ? 1 : 0);
            dest.writeInt(keyboardOpened ? 1 : 0);
            dest.writeInt(giphyKeyboardOpened ? 1 : 0);
        }

        /**
         * Required by Parcelable so the framework can rebuild the saved state from a Parcel.
         */
        public static final Creator<MessageBoxState> CREATOR = new Creator<MessageBoxState>() {
            @Override
            public MessageBoxState createFromParcel(Parcel source) {
                return new MessageBoxState(source);
            }

            @Override
            public MessageBoxState[] newArray(int size) {
                return new MessageBoxState[size];
            }
        };
    }
}
