/*
 * Shows one conversation, named by the chat name and type in its arguments, as a reversed message
 * list above a message box with media keyboard, real-emotion and Giphy choosers, and sends typed
 * text, captured or shared media and GIFs into it. ChatPresenter does the loading, syncing and
 * sending and calls back through the ChatView methods. Message lists it delivers are pushed into
 * messagesSubject, which DiffingListUpdater applies to ChatMessageAdapter before reporting each
 * change to onUpdate, where scrolling, the new-message button, read marking and contact edits are
 * handled. Setup follows the lifecycle: injection and arguments in onCreate, views in
 * onCreateView, adapter and updater in onActivityCreated, and the first message page once the
 * emoji detector has loaded or failed. onResume registers the event bus and observers, onPause
 * undoes them and saves the draft, and onAttached and onConnected hand the bound service to the
 * presenter and trigger history sync.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.MediaKeyboardFragment;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.EmojiLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.ImageIntents;
import com.meltarix.portal.mobilemessenger.library.avatar.VideoTranscoder;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatMessageItem;
import com.meltarix.portal.mobilemessenger.library.data.ChatTitle;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.data.SystemUsers;
import com.meltarix.portal.mobilemessenger.library.di.UiComponent;
import com.meltarix.portal.mobilemessenger.library.injection.ServiceProviders;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.ChatMessageSender;
import com.meltarix.portal.mobilemessenger.library.manager.FileTransferManager;
import com.meltarix.portal.mobilemessenger.library.model.BooleanHolder;
import com.meltarix.portal.mobilemessenger.library.model.FlagState;
import com.meltarix.portal.mobilemessenger.library.model.MessageException;
import com.meltarix.portal.mobilemessenger.library.model.TransferProgress;
import com.meltarix.portal.mobilemessenger.library.model.UploadResult;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.notification.NotificationIdFactory;
import com.meltarix.portal.mobilemessenger.library.presenter.ChatPresenter;
import com.meltarix.portal.mobilemessenger.library.presenter.ConnectionStatePresenter;
import com.meltarix.portal.mobilemessenger.library.service.UploadService;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaSendingConfirmationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.PictureActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomSettingsActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.VideoActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DiffingListUpdater;
import com.meltarix.portal.mobilemessenger.library.ui.misc.HideOnScrollListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.MessageStatusItemAnimator;
import com.meltarix.portal.mobilemessenger.library.ui.misc.NewMessageButtonScrollListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.PagedMessageLoadingScrollListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SimpleAnimatorListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;
import com.meltarix.portal.mobilemessenger.library.ui.view.ConnectionStateView;
import com.meltarix.portal.mobilemessenger.library.ui.view.ConnectionStateViewV14;
import com.meltarix.portal.mobilemessenger.library.ui.view.GiphyListChooserView;
import com.meltarix.portal.mobilemessenger.library.ui.view.MessageBox;
import com.meltarix.portal.mobilemessenger.library.ui.view.RealEmotionChooserView;
import com.meltarix.portal.mobilemessenger.library.view.ChatView;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.util.StringUtils;
import com.meltarix.portal.mobilemessenger.xmpp.error.SmsException;
import com.meltarix.portal.ogparser.metadata.OGParseResult;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Single;
import rx.Subscription;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

/**
 * Chat window fragment
 * Manages chat window with emoji support.
 * Pass the conversation that needs to be shown to {@link #newInstance(Chat)}.
 */
public final class ChatFragment extends BoundFragment implements MediaKeyboardFragment.OnCustomActionListener,
        MediaKeyboardFragment.OnItemSelectedListener,
        ChatMessageAdapter.ChatAdapterListener,
        MessageDialogListener,
        InfoDialogFragment.OnDialogButtonListener,
        HideOnScrollListener.ToolbarVisibilityCondition,
        DiffingListUpdater.UpdateCallback<ChatMessageItem>,
        GiphyListChooserView.GiphySelectedCallback, MessageBox.Callbacks, RealEmotionChooserView.Callbacks,
        ChatView {
    private static final String TAG = "ChatFragment";
    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes them, onCreate reads most of
     * them back and onCreateView reads the new-message flag.
     */
    private static final String OPEN_VIDEO_FOR_MESSAGE_ID = "OPEN_VIDEO_FOR_MESSAGE_ID";
    private static final String UNKNOWN_USER_ACTIONS_DISMISSED = "UNKNOWN_USER_ACTIONS_DISMISSED";
    private static final String NEW_MESSAGE_VIEW_DISPLAYED =
            "STATE_NEW_MESSAGE_VIEW_DISPLAYED";
    private static final String INVITATION_ERROR_DIALOG_STATE = "invitation_error_dialog_token";
    private static final String IN_CONTACT_EDITING_MODE = "is_in_contact_editing_mode";
    private static final String EDITED_CONTACT_ID = "edited_contact_id";
    private static final String FIRST_MESSAGE_INDEX_TO_SCROLL_TO =
            "STATE_FIRST_MESSAGE_TO_SCROLL_TO";
    /**
     * Request codes used with startActivityForResult or as dialog target request codes;
     * onActivityResult, onPositive, onNegative and onDialogButtonClicked branch on them, so they
     * must stay distinct from each other and from the literal codes onActivityResult also checks.
     */
    private static final int REQUEST_CODE_MEDIA_CONFIRMATION = 13375;
    private static final int REQUEST_CODE_SINGLE_VIDEO_SHARED = 13377;
    private static final int REQUEST_CODE_ENABLE_PREVIEW_LINK = 13376;
    private static final int REQUEST_CODE_AUTOMATIC_DOWNLOAD = 13378;
    private static final int REQUEST_CODE_INVITATION_INVALID_PHONE = 13379;

    /**
     * Fragment-manager tags under which the dialogs opened by this fragment are shown.
     */
    private static final String ENABLE_PREVIEW_LINK_FRAGMENT = "enable_preview_link_dialog";
    private static final String AUTOMATIC_DOWNLOAD_FRAGMENT = "automatic_download_dialog";
    private static final String INVITATION_CHAT_ERROR_FRAGMENT = "invitation_chat_error_dialog";
    private static final String SINGLE_VIDEO_FRAGMENT = "one_video_shared_dialog";
    /**
     * Key in the invitation-error dialog token holding error.title, which onDialogDismissed reads
     * back to mark that message failed.
     */
    private static final String TAG_ITEM_ID_KEY = "message_id";

    /**
     * Name of the contact. Either phone number or JID
     */
    protected String chatName;
    /**
     * Type string compared against "USER" and the GROUP type's string; any other value gets no
     * options menu.
     */
    protected String chatType;
    /**
     * Set by showChatTitle and null until then; while null, updateProfileMenuItem loads no avatar
     * icon.
     */
    protected String title;
    /**
     * May be null when no chat row exists yet; reloadChat re-queries it on resume and showChatItem
     * replaces it.
     */
    protected Chat chat;
    /**
     * Adapter of the message list.
     */

    protected ChatMessageAdapter chatAdapter;
    protected RecyclerView messageList;

    /**
     * Built in onActivityCreated from messagesSubject; applies each pushed list to the adapter and
     * reports the before and after lists to onUpdate.
     */
    DiffingListUpdater<ChatMessageAdapter, ChatMessageItem> messageLoader;

    protected MessageBox messageBox;
    protected View unknownUserActionsView;
    protected View inactiveUserActionsView;
    protected View newMessageView;
    /**
     * True between onConnected and onConnectionLost; saved and restored so onCreateView can call
     * syncHistory with the last known state.
     */
    protected boolean loggedIn;
    /**
     * Holds profileRepository.isContact(chatName); refreshed in updateChatDetails and set by
     * onBlockedChanged. While true, canToggleVisibility returns false and the unknown-user banner
     * stays hidden.
     */
    private boolean isBlocked;
    /**
     * The session label; onUpdate compares message senders against it so the user's own messages
     * never raise the new-message button.
     */
    private String currentUserId;
    /**
     * Starts equal to isGroupChat: true for a group until the presenter reports membership, false
     * for one-to-one chats. It drives the group settings item, message box visibility and the
     * adapter's showSender.
     */
    boolean groupMember;
    boolean isGroupChat;
    /**
     * Set while the user profile is being opened, so that repeated taps are ignored.
     */
    private boolean profileOpening;
    protected GiphyListChooserView giphyChooser;
    /**
     * Filled by chatComponent.injectFragment in onCreate; none of these may be used before that
     * call.
     */
    @Inject
    public UserPreferences session;
    @Inject
    public ChatGateway chatRepository;
    @Inject
    public UserDataStore profileRepository;
    @Inject
    public ChatMessageStore messageRepository;
    @Inject
    public EventBus eventBus;
    @Inject
    public ChatNotificationManager chatPresence;
    @Inject
    public NotificationIdFactory chatUserSettings;
    @Inject
    public ChatImageLoader imagesDownloader;
    @Inject
    public AvatarLoader profileImageLoader;
    /**
     * Activity class started by openUserProfile to host the profile screen.
     */
    @Inject
    @javax.inject.Named("profileActivityClass")
    public Class<? extends AppCompatActivity> activityClass;
    @Inject
    public ChatMessageSender contactsManager;
    @Inject
    public DataNotification dataNotification;
    @Inject
    public DateFormatter settingsHelper;
    @Inject
    public Provider<EmojiDetector> emojiDetectorProvider;
    @Inject
    public ChatPresenter presenter;
    @Inject
    public ConnectionStatePresenter connectionPresenter;
    @Inject
    public RealEmotionManager realEmotionService;
    /**
     * Set as the DiffingListUpdater's list filter in onActivityCreated.
     */
    @Inject
    public SortedIndexList<ChatMessageItem> messageSource;
    @Inject
    public MediaMimeTypes mediaTypeResolver;
    @Inject
    public ContainerScrollingManager scrollHelper;
    /**
     * Adapter position the new-message view scrolls to when tapped. Reset to 0 when the view is
     * hidden or first shown, raised by one in onUpdate for each further update while it is
     * showing, and saved across recreation.
     */
    private int firstMessageToScrollTo = 0;
    /**
     * Layout-manager state restored from the saved bundle; onUpdate applies it once on the next
     * update and clears it.
     */
    private Parcelable listState;
    /**
     * Message id kept while the automatic-download dialog is open so onPositive and onNegative can
     * show that video; saved across recreation.
     */
    long openVideoMessageId;
    /**
     * Latest message read in onCreate; handed to the adapter and, on the first update, the list
     * scrolls to the item with its id.
     */
    private ChatMessage scrollTargetMessage;
    /**
     * Offset used for paging the history loading.
     */
    private int messageOffset;
    /**
     * The user has explicitly dismissed actions for unknown contacts/users.
     */
    boolean unknownUserActionsDismissed = false;

    /**
     * True if we're in process of updating a contact via the contact edit intent.
     */
    private boolean inContactEditingMode;
    /**
     * Id of contact we're currently editing.
     */
    private long editedContactId;
    /**
     * Set on resume while a contact is being edited; the edit is handled on the next message update.
     */
    private boolean contactEditPending;
    /**
     * Token bundle handed to the invalid-phone dialog and saved across recreation so
     * onDialogDismissed still finds the message key.
     */
    private Bundle invitationErrorDialogState;
    /**
     * Videos that are shared via intent and waiting the send confirmation from the user.
     */
    private Uri[] pendingVideoUris;

    /**
     * Emoji detector load; unsubscribed in onDestroyView so no callback reaches a destroyed view.
     */
    private Subscription emojiSubscription;
    /**
     * Every message list from the presenter enters here, whether full pages or single-item
     * updates; created in onCreate because onActivityCreated builds the updater from it.
     */
    private PublishSubject<List<ChatMessageItem>> messagesSubject;
    /**
     * Actions queued through the updater's actions stream, so adapter header refreshes are run by
     * DiffingListUpdater rather than directly.
     */
    private PublishSubject<Action0> actionSubject;
    private ConnectionStateView connectionStateIndicator;
    private Toolbar toolbar;
    /**
     * Both menu items are null until onCreateOptionsMenu inflates the matching menu; every user
     * checks for null.
     */
    private MenuItem groupSettingsItem;
    private MenuItem userProfileItem;
    private MediaKeyboardFragment mediaKeyboard;
    /**
     * Replaced with a new target each time updateProfileMenuItem loads the avatar into the profile
     * menu item.
     */
    private AvatarLoader.MenuIconTarget profileMenuIcon;

    RealEmotionChooserView emotionChooser;

    /**
     * Built in onCreate, used for injection and passed to the adapter.
     */
    private UiComponent chatComponent;

    /**
     * Builds new chat with file attachments, this should be used when sending several files
     * via intent to the app. Stores the files to the bundle for later when
     * the chat screen of the right contact is opened.
     *
     * @param chat  the conversation
     * @param files array of parcelable file attachments
     */
    public static ChatFragment newInstanceWithFiles(Chat chat, Parcelable[] files) {
        // The files go under "chat_files_to_share", which sendPendingFiles reads and removes.
        ChatFragment fragment = create(chat.getName(), chat.getType());
        fragment.getArguments().putParcelableArray("chat_files_to_share", files);
        return fragment;
    }

    /**
     * Builds new chat with predefined text, this should be used when sending text via sharing.
     * Stores the text to the bundle for later when the chat screen of the right contact is opened.
     *
     * @param chat    the conversation
     * @param message shared text
     */
    public static ChatFragment newInstanceWithMessage(Chat chat, String message) {
        ChatFragment fragment = create(chat.getName(), chat.getType());
        // Read and removed by sendPendingText, so the shared text is sent at most once.
        fragment.getArguments().putString("CHAT_MESSAGE", message);
        return fragment;
    }

    /**
     * Builds new chat fragment for the specified conversation. It can be either a group or a user.
     *
     * @return the instantiated ChatFragment with right arguments
     */
    public static ChatFragment newInstance(Chat convRow) {
        return create(convRow.getName(), convRow.getType());
    }

    /**
     * Builds conversation with the user whose name is passed in.
     * @param name name of the user
     */
    public static ChatFragment newUserInstance(String name) {
        // "USER" matches the literal type checks in onResume, onConnected and sendPendingFiles'
        // callers.
        return create(name, "USER");
    }

    /**
     * Every factory goes through here; onCreate throws unless both ROW_CHAT_NAME and CHAT_TYPE are
     * present in the arguments.
     */
    private static ChatFragment create(String name, String type) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("ROW_CHAT_NAME", name);
        args.putString("CHAT_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the conversation from the arguments and restores the saved state.
     */
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The component is built and injected first because presenter, session and the
        // repositories are used a few lines below.
        chatComponent = MessengerLibrary.INSTANCE.getComponent().chatComponentBuilder()
                .withMessageRequest(new ServiceProviders()).build();
        chatComponent.injectFragment(this);
        Bundle args = getArguments();
        if (args == null || !args.containsKey("ROW_CHAT_NAME") || !args.containsKey("CHAT_TYPE")) {
            throw new IllegalArgumentException("cannot be created without corresponding conversation!");
        }
        chatName = args.getString("ROW_CHAT_NAME");
        chatType = args.getString("CHAT_TYPE");
        // Chat status is observed as soon as the name and type are known, before any view exists.
        presenter.observeChatStatus(chatName, chatType);

        // Only fields needed before the view is built are restored here; list position and login
        // state are read in onCreateView.
        if (savedState != null) {
            openVideoMessageId = savedState.getLong(OPEN_VIDEO_FOR_MESSAGE_ID);
            unknownUserActionsDismissed = savedState.getBoolean(UNKNOWN_USER_ACTIONS_DISMISSED);
            invitationErrorDialogState = savedState.getBundle(INVITATION_ERROR_DIALOG_STATE);
            inContactEditingMode = savedState.getBoolean(IN_CONTACT_EDITING_MODE);
            editedContactId = savedState.getLong(EDITED_CONTACT_ID);
            firstMessageToScrollTo = savedState.getInt(FIRST_MESSAGE_INDEX_TO_SCROLL_TO);
        }

        // The user and group flags are fixed here; groupMember copies isGroupChat until a
        // membership result arrives.
        currentUserId = session.getLabel();
        isBlocked = profileRepository.isContact(chatName);
        isGroupChat = ChatMessage.ChatType.GROUP.getString().equals(chatType);
        groupMember = isGroupChat;

        setHasOptionsMenu(true);

        // Created before onActivityCreated builds the updater, so presenter callbacks arriving
        // early still have a subject to push into.
        messagesSubject = PublishSubject.create();
        actionSubject = PublishSubject.create();

        // The scroll target and unread count come from the repository by chat name and current
        // user.
        scrollTargetMessage = chatRepository.getLatestMessage(chatName, currentUserId);
        messageOffset = chatRepository.countUnreadMessages(chatName, currentUserId);

        // Very large unread counts fall back to plain paging: 350 unread becomes 0 and getPageSize
        // returns 20, while 45 unread stays and gives a first page of 65.
        if (messageOffset > 300) {
            messageOffset = 0;
        }
    }

    /**
     * Inflates the group or user menu by chat type; other types get no items. Group settings show
     * only for members, and the profile item waits for a title before loading its avatar icon.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without an activity the menu cannot be tinted, so nothing is inflated.
        if (getActivity() == null) {
            return;
        }

        if (isGroupChat) {
            inflater.inflate(R.menu.menu_group_chat, menu);
            groupSettingsItem = menu.findItem(R.id.action_group_settings);
            tintMenuItem(groupSettingsItem);
            groupSettingsItem.setVisible(groupMember);
        } else if (ChatMessage.ChatType.USER.getString().equals(chatType)) {
            inflater.inflate(R.menu.menu_chat, menu);
            userProfileItem = menu.findItem(R.id.user_profile);
            tintMenuItem(userProfileItem);
            updateProfileMenuItem();
        }
    }

    /**
     * Tints the item's icon with the color from the theme's navigationBarTintColor attribute.
     */
    private void tintMenuItem(MenuItem item) {
        int iconFg = MessengerUtils.getThemeResourceId(getActivity(), R.attr.navigationBarTintColor);
        DrawableUtils.tintMenuItemIcon(getActivity(), item, iconFg);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // In read-only mode every item is consumed here without action, so super never receives
        // it.
        if (session.isReadOnlyMode()) {
            return true;
        }
        final int i = item.getItemId();
        if (i == R.id.action_group_settings) {
            startActivity(RoomSettingsActivity.createIntent(getContext(), chat));
            return true;
        }
        if (i == R.id.user_profile) {
            // The profile opens only for JID names and only once until onResume clears
            // profileOpening; the tap is consumed either way.
            if (Chat.isJid(chatName) && !profileOpening) {
                openUserProfile(chatName);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(UploadResult result) {
        int message = R.string.msg_chat_error_uploading_video;
        if (result.code != 0) {
            message = result.code;
        } else if (result.success) {
            return;
        } else if (result.error instanceof VideoTranscoder.InsufficientSpaceException) {
            message = R.string.msg_chat_error_video_not_enough_space;
        } else if (result.error instanceof VideoTranscoder.TranscodeException) {
            message = R.string.msg_chat_error_video_transcoding_failed;
        }
        showErrorSnackbar(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(TransferProgress progress) {
        VideoPrepDialogFragment.show(getFragmentManager(), progress.uri);
    }

    /**
     * Opens media confirmation screen for the given file. Sending the file will be taken care of
     * the next screen.
     *
     * @param uri  video path
     * @param type mime type
     */
    private void openMediaConfirmation(Uri uri, String type) {
        Intent intent = MediaSendingConfirmationActivity.createIntent(getActivity(), uri, type);
        startActivityForResult(intent, REQUEST_CODE_MEDIA_CONFIRMATION);
    }

    /**
     * Videos also show the preparation dialog; the upload itself runs in UploadService. vetted is
     * false for media coming back from the confirmation screen and true for shared files and GIFs.
     */
    private void sendMedia(Uri uri, String type, boolean vetted) {
        if (MediaMimeTypes.isVideo(type)) {
            VideoPrepDialogFragment.show(getFragmentManager(), uri);
        }
        UploadService.startUpload(getContext(), uri, type, chatName, chatType, vetted);
    }

    /**
     * Saves the list position and the fragment state.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the list position only if the last message isn't visible
        if (messageList != null) {
            // Worked example: 50 items, first visible position 42 and 8 attached children give 50
            // ≥ 50, so no position is saved; with first visible position 10 it is saved.
            boolean atLastMessage =
                    ((LinearLayoutManager) messageList.getLayoutManager())
                            .findFirstVisibleItemPosition() + messageList.getChildCount() >= chatAdapter.getItemCount();

            if (!atLastMessage) {
                outState.putParcelable("STATE_LIST",
                        messageList.getLayoutManager().onSaveInstanceState());
            }
        }
        outState.putBoolean("STATE_LOGGED_IN", loggedIn);
        outState.putLong(OPEN_VIDEO_FOR_MESSAGE_ID, openVideoMessageId);
        outState.putBoolean(UNKNOWN_USER_ACTIONS_DISMISSED, unknownUserActionsDismissed);
        outState.putBundle(INVITATION_ERROR_DIALOG_STATE, invitationErrorDialogState);
        outState.putBoolean(IN_CONTACT_EDITING_MODE, inContactEditingMode);
        outState.putLong(EDITED_CONTACT_ID, editedContactId);
        outState.putInt(FIRST_MESSAGE_INDEX_TO_SCROLL_TO, firstMessageToScrollTo);
        // The new-message view's visibility is saved so onCreateView can show it again at full
        // alpha.
        outState.putBoolean(NEW_MESSAGE_VIEW_DISPLAYED, newMessageView.getVisibility() == View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_chat, container, false);
        // The presenter gets this view before any of the presenter calls below.
        presenter.attachView(this);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        // In portrait the fragment's toolbar becomes the support action bar with an up button; in
        // landscape it is hidden and no action bar is set here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The casts here and below require the host activity to be an AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }

        messageBox = (MessageBox) v.findViewById(R.id.messageBox);
        messageList = (RecyclerView) v.findViewById(R.id.message_list_view);
        unknownUserActionsView = v.findViewById(R.id.chat_unknown_user_actions_view);
        inactiveUserActionsView = v.findViewById(R.id.chat_inactive_user_actions_view);
        newMessageView = v.findViewById(R.id.new_message_view);

        boolean newMessageViewDisplayed = savedInstanceState != null
                && savedInstanceState.getBoolean(NEW_MESSAGE_VIEW_DISPLAYED, false);

        // Alpha is set too because hideNewMessageView leaves it at 0.
        if (newMessageViewDisplayed) {
            newMessageView.setVisibility(View.VISIBLE);
            newMessageView.setAlpha(1f);
        }

        newMessageView.setOnClickListener(this::onNewMessageViewClicked);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout draws position 0 at the bottom; onUpdate treats item 0 as the newest
        // message and scrolls to 0 to follow new ones.
        layoutManager.setReverseLayout(true);
        messageList.setLayoutManager(layoutManager);
        // The listener asks canToggleVisibility through this fragment before showing the
        // unknown-user banner again on scroll.
        messageList.addOnScrollListener(new HideOnScrollListener(unknownUserActionsView, this, scrollHelper));

        androidx.recyclerview.widget.SimpleItemAnimator itemAnimator = new MessageStatusItemAnimator();
        // Changed items rebind in place without RecyclerView's default crossfade.
        itemAnimator.setSupportsChangeAnimations(false);
        messageList.setItemAnimator(itemAnimator);

        messageBox.setFragment(this);
        messageBox.setCallbacks(this);

        // Image actions are enabled only when the chat name is a JID; updateChatDetails re-applies
        // this after renames.
        messageBox.setImageIconsEnabled(Chat.isJid(chatName));

        presenter.updateConnectionView();
        presenter.loadChatList();
        // Text changes become plain true signals, so the presenter learns that typing happened but
        // not the text.
        presenter.observeTyping(messageBox.textChanges().map(ChatFragment::alwaysTrue).skip(3),
                ChatMessage.ChatType.fromString(chatType), chatName);

        // Setting a null listener still marks the view clickable, so taps on the banner's
        // background are consumed instead of reaching views beneath it.
        unknownUserActionsView.setOnClickListener(null);
        View buttonDismiss =
                unknownUserActionsView.findViewById(R.id.unknown_user_actions_dismiss);
        buttonDismiss.setOnClickListener(this::onDismissUnknownUserActions);
        View buttonAdd = unknownUserActionsView.findViewById(R.id.unknown_user_actions_button_add);
        buttonAdd.setOnClickListener(this::onAddContactClicked);
        // INVISIBLE keeps the banner's layout space; the same check runs again in
        // updateChatDetails and onBlockedChanged.
        unknownUserActionsView.setVisibility(canToggleVisibility() ? View.VISIBLE : View.INVISIBLE);

        // clicking on button creates or opens existing chat with newly registered contact
        View buttonNew = inactiveUserActionsView
                .findViewById(R.id.inactive_user_actions_button_new);
        buttonNew.setOnClickListener(this::onOpenNewChatClicked);

        // For an inactive user the banner explains the state; the new-chat buttons appear only
        // when another profile exists for the same phone number.
        if (isInactiveUser()) {
            inactiveUserActionsView.setVisibility(View.VISIBLE);
            View layoutButtons = inactiveUserActionsView
                    .findViewById(R.id.inactive_user_actions_buttons_layout);
            TextView textView =
                    (TextView) inactiveUserActionsView.findViewById(R.id.inactive_user_actions_text);
            textView.setText(R.string.msg_chat_inactive_user);
            if (getInactiveUserProfile() == null) {
                layoutButtons.setVisibility(View.GONE);
            } else {
                layoutButtons.setVisibility(View.VISIBLE);
            }
        }

        connectionStateIndicator = (ConnectionStateView)
                v.findViewById(R.id.connection_state_indicator);
        // Below API 21 the indicator is the V14 view, which needs the action bar to draw into.
        if (Build.VERSION.SDK_INT < 21) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ((ConnectionStateViewV14) connectionStateIndicator)
                    .setActionBar(activity.getSupportActionBar());
        }

        // After recreation the child fragment manager has already restored the keyboard fragment,
        // so it is reused instead of adding a second one.
        Fragment keyboardFragment =
                getChildFragmentManager().findFragmentById(R.id.media_keyboard_container);
        if (keyboardFragment != null) {
            mediaKeyboard = (MediaKeyboardFragment) keyboardFragment;
        } else {
            mediaKeyboard = MediaKeyboardFragment.createAndAdd(this, R.id.media_keyboard_container);
        }

        emotionChooser = (RealEmotionChooserView) v.findViewById(R.id.real_emotion_chooser);
        emotionChooser.setImagesDownloader(imagesDownloader);
        emotionChooser.setCallbacks(this);
        // The chooser listens to the edit text directly, in addition to the callbacks set above.
        messageBox.editText.addTextChangedListener(emotionChooser);

        giphyChooser = (GiphyListChooserView) v.findViewById(R.id.giphy_chooser_view);
        // The first text-change emission is skipped before it reaches the Giphy search.
        giphyChooser.subscribeToSearch(messageBox.textChanges().skip(1));
        giphyChooser.setGiphySelectedCallback(this);

        if (savedInstanceState != null) {
            // Restore the saved list position and login state.
            listState = savedInstanceState.getParcelable("STATE_LIST");
            loggedIn = savedInstanceState.getBoolean("STATE_LOGGED_IN");
            // History sync is requested with the restored login state; a fresh fragment waits for
            // onConnected instead.
            presenter.syncHistory(loggedIn);
        }
        return v;
    }

    /**
     * Scrolls before hiding, because hideNewMessageView resets firstMessageToScrollTo to 0.
     */
    private void onNewMessageViewClicked(View v) {
        ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPosition(firstMessageToScrollTo);
        hideNewMessageView();
    }

    /**
     * Maps every text change event to {@code true}.
     */
    private static Boolean alwaysTrue(Object e) {
        return Boolean.TRUE;
    }

    private void onDismissUnknownUserActions(View v) {
        // Dismissal is saved with the instance state and makes canToggleVisibility false for the
        // rest of the fragment's life.
        unknownUserActionsDismissed = true;
        unknownUserActionsView.setVisibility(View.INVISIBLE);
    }

    private void onAddContactClicked(View v) {
        // The insert-contact intent is built from the stored profile; with no profile an error
        // snackbar is shown.
        Profile profile = profileRepository.findProfile(chatName);
        if (profile != null) {
            final Intent insertContactIntent =
                    PhoneNumberFormatter.createInsertContactIntent(profile);
            startActivity(insertContactIntent);
        } else {
            showErrorSnackbar(R.string.msg_chat_error_adding_contact);
        }
    }

    private void onOpenNewChatClicked(View view) {
        // Opens the existing chat for the other profile's JID, or a new chat when none exists;
        // CLEAR_TOP removes activities above any existing instance of the target.
        Profile profile = getInactiveUserProfile();
        if (profile != null) {
            Intent intent;
            Chat chat = chatRepository.findChat(profile.getJid());
            if (chat != null) {
                intent = ChatActivity.viewChatIntent(getContext(), chat.getId());
            } else {
                intent = ChatActivity.newChatIntent(getContext(), profile.getJid());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Sets up the message adapter and starts loading the emoji detector.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter holds this fragment only through a weak reference and receives the target
        // message it should highlight.
        chatAdapter =
                new ChatMessageAdapter(getActivity(), session, currentUserId, chatName, chatType,
                        title, mediaTypeResolver, new WeakReference<>(this),
                        chatComponent, scrollTargetMessage);
        chatAdapter.setHasStableIds(true);
        // Registers the adapter's own SenderGroupingObserver so it hears its own data changes.
        ChatMessageAdapter.SenderGroupingObserver emptyAdapter =
                chatAdapter.new SenderGroupingObserver();
        chatAdapter.registerAdapterDataObserver(emptyAdapter);
        messageList.setAdapter(chatAdapter);

        // The updater reads lists from messagesSubject, filters them through messageSource, and
        // also runs the Action0 items pushed to actionSubject.
        DiffingListUpdater.Builder builder =
                DiffingListUpdater.Builder.of(chatAdapter, messagesSubject.asObservable());
        builder.listFilter = messageSource;
        builder.actions = actionSubject;
        messageLoader = builder.build();

        // May find no chat; initMessageList then loads nothing and adds no paging listeners.
        chat = chatRepository.findChat(chatName);

        presenter.startObserving();

        messageBox.focusEditTextAsync();

        // From here onUpdate and onError receive the updater's results.
        messageLoader.dispatchTo(this);

        long emojiInitTime = System.currentTimeMillis();
        // Success and failure both call initMessageList, so the first page loads either way, with
        // emoji support only when the detector loaded.
        emojiSubscription = EmojiLoader
                .load(emojiDetectorProvider,
                        emojiDetector -> onEmojiDetectorLoaded(emojiInitTime, emojiDetector),
                        error -> onEmojiDetectorError(error));
    }

    /**
     * The detector is installed in the adapter, chooser and message box before the first page is
     * requested, so those messages render with it.
     */
    private void onEmojiDetectorLoaded(long emojiInitTime, EmojiDetector emojiDetector) {
        Logger2.debug2(TAG, "Loaded EmojiDetector in " +
                (System.currentTimeMillis() - emojiInitTime) + " ms");
        chatAdapter.emojiProcessor = (emojiDetector);
        emotionChooser.setEmojiDetector(emojiDetector);
        messageBox.setEmojiDetector(emojiDetector);
        initMessageList();
    }

    private void onEmojiDetectorError(Throwable throwable) {
        Logger2.warn(TAG, "Failed to initialized EmojiDetector");
        initMessageList();
    }

    /**
     * Requests the first page sized by getPageSize and attaches the paging and new-message
     * listeners; with no chat row nothing loads.
     */
    private void initMessageList() {
        if (chat != null) {
            presenter.loadMessagesPage(chat.getId(), 1, getPageSize());

            Long chatId = chat.getId();
            messageList.addOnScrollListener(new PagedMessageLoadingScrollListener() {
                @Override
                public final void loadPage(int page) {
                    // Below 20 unread messages the list pages by number with 20 messages per page.
                    // Otherwise it pages by offset, 20 at a time after the first load of
                    // getPageSize(): the listener's first request, page 2, starts at getPageSize().
                    // For example, with 45 unread the page size is 65, so page 2 starts at 65.
                    if (getPageSize() == 20) {
                        final int pageSize =
                                page == 1 ? getPageSize() : 20;
                        presenter
                                .loadMessagesPage(chatId, page, pageSize);
                    } else {
                        // Continuing the example of 45 unread, page 3 starts at (3 − 2) × 20 + 65
                        // = 85.
                        int offset = page == 1
                                ? getPageSize()
                                : ((page - 2) * 20) + getPageSize();
                        presenter.loadMessagesAfter(chatId, offset);
                    }
                }
            });
            messageList.addOnScrollListener(new NewMessageButtonScrollListener() {
                @Override
                public final void onScrolledToTop() {
                    hideNewMessageView();
                }
            });
        }
    }

    /**
     * Below 20 unread the page is 20 messages; otherwise it covers every unread message plus 20
     * more, so 19 unread gives 20 and 20 unread gives 40.
     */
    final int getPageSize() {
        if (messageOffset < 20) {
            return 20;
        }
        return messageOffset + 20;
    }

    /**
     * Reloads the chat and starts observing it while the fragment is visible.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Cleared so the profile can open again after returning from it.
        profileOpening = false;
        Analytics.trackPageView("chat");
        // @Subscribe handlers run only between here and the unregister in onPause.
        eventBus.register(this);
        // Marks this chat as open; onPause clears it.
        chatPresence.openChatName = chatName;
        imagesDownloader.bind();
        // reloadChat runs before logChatState because the visibility rules read chat.
        reloadChat();
        logChatState();
        // The contact edit result is handled in onUpdate only after the fragment has resumed from
        // the editor.
        if (inContactEditingMode) {
            contactEditPending = true;
        }
        if ("USER".equals(chatType)) {
            presenter.clearNewContactNotification(chatUserSettings, chatName);
        }
        presenter.refreshChatCount();
        presenter.observeMessageChanges(chatName);
        // The draft is loaded for the current chat, which may be null; setMessageText applies it.
        presenter.loadDraft(chat);
        connectionPresenter.attachView(connectionStateIndicator);
        connectionPresenter.onResume();
        markLastMessageRead();
        // Group chats check membership, whose result sends pending shared content; one-to-one
        // chats refresh the unknown-user state.
        if (isGroupChat) {
            presenter.checkGroupMembership(chatName);
        } else {
            presenter.updateUserUnknown(chatName);
        }
        // The media keyboard is handed to the message box on every resume.
        messageBox.setMediaKeyboard(mediaKeyboard);
    }

    /**
     * Logs the chat state and sets message box visibility.
     */
    private void logChatState() {
        Logger2.verbose(TAG,
                "read only mode is " + (session.isReadOnlyMode() ? "on" : "off"));
        Logger2.verbose(TAG, "is user member of the group: " + groupMember);
        Logger2.verbose(TAG, "is group chat? " + isGroupChat);
        Logger2.verbose(TAG,
                "participants: " + (chat != null ? chat.getNumOfParticipants() : "null"));
        Logger2.verbose(TAG, "is with inactive user? " + isInactiveUser());
        // All operands of | are evaluated, so isInactiveUser runs every time. The box is hidden in
        // read-only mode, for an inactive user, or for a group with no chat row, one participant
        // or fewer, or no membership; a group with one participant is hidden.
        boolean viewHidden = session.isReadOnlyMode()
                | (isGroupChat && (chat == null || chat.getNumOfParticipants() <= 1 ||
                        !groupMember)) | isInactiveUser();
        Logger2.verbose(TAG,
                "modifying message box visibility to " + (viewHidden ? " gone" : " visible"));
        messageBox.setVisibility(viewHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on resume and after a rename in updateChatDetails.
     */
    private void markLastMessageRead() {
        if (chat != null) {
            // Once messages are listed, the chat is marked read as onPause marks it (the
            // repository's markChatRead clears the history up to a time). An empty list marks
            // nothing.
            List<ChatMessageItem> items = chatAdapter.getItems();
            if (!items.isEmpty()) {
                chatRepository.markAllMessagesSeen(chat.getName());
            }
        }
    }

    @Override
    public final void onError(Throwable error) {
        Logger2.error(TAG, "Failed to update adapter", error);
    }

    @Override
    public final boolean canToggleVisibility() {
        return !isInactiveUser() && !isGroupChat
                && !SystemUsers.isSystemUser(chatName)
                && !isBlocked
                && !unknownUserActionsDismissed;
    }

    /**
     * Group chats never count as inactive.
     */
    private boolean isInactiveUser() {
        Profile profile = profileRepository.findProfile(chatName);
        return !isGroupChat && Profile.isInactive(profile);
    }

    /**
     * Finds the chat's profile, then a second profile stored under the same phone number; returns
     * null when there is no such second profile.
     */
    private Profile getInactiveUserProfile() {
        Profile inactiveUser = profileRepository.findProfile(chatName);
        return profileRepository.findProfileOrNull(inactiveUser.getPhone());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                       int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger2.debug2(TAG,
                "Permissions request result: request code " + requestCode + ", permissions: " +
                Arrays.toString(permissions) + ", results: " + Arrays.toString(grantResults));
        // The fragment might already have been destroyed, so don't do anything.
        if (isAdded()) {
            // Request code 21 needs only the first result granted. Codes 22 and 24 need every
            // requested permission.
            // Any other code counts as denied.
            boolean firstGranted = requestCode == 21 && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean allGranted = (requestCode == 22 || requestCode == 24)
                    && ImageIntents.areImagePermissionsGranted(messageBox.getContext(), permissions, grantResults);
            // Granted cases let the message box carry on with the requested action; anything else,
            // including a partial grant, goes to handlePermissionResult with the raw arrays.
            if (firstGranted || allGranted) {
                messageBox.handlePermissionRequest(requestCode);
                return;
            }
            messageBox.handlePermissionResult(permissions, grantResults);
        }
    }

    /**
     * Handles the captured media and passes the URI to rest of the sending logic.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.verbose(TAG,
                "Activity result: request code " + requestCode + ", result code " + resultCode);
        // The fragment might already have been destroyed, so don't do anything.
        if (isAdded()) {
            // Checked first: a confirmed media item is sent unvetted. A cancelled confirmation
            // falls through and does nothing, because everything below requires RESULT_OK.
            if (requestCode == REQUEST_CODE_MEDIA_CONFIRMATION
                    && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("media_uri");
                String mimeType = data.getStringExtra("media_type");
                sendMedia(uri, mimeType, false);
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                Logger2.debug2(MessageBox.TAG,
                        "OnActivityResult: " + requestCode + ", data is not null: " + (data != null));
                // Request code 1337 reads the speech results extra and appends the first result to
                // the text; an empty result list shows an error snackbar.
                if (requestCode == 1337) {
                    if (resultCode == Activity.RESULT_OK) {
                        List<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                        if (results.size() > 0) {
                            messageBox.editText.append(results.get(0));
                            return;
                        }
                        messageBox.showSnackbarRes(R.string.msg_chat_error_recognizing_speech);
                    }
                    return;
                }
                // Request code 2069 resolves the captured video from messageBox.videoFile and the
                // returned data, hands it to onVideoCaptured, then clears videoFile.
                if (requestCode == 2069) {
                    Analytics.trackEventWithAttributes("event", "media", "label", "video");
                    Logger2.debug2(MessageBox.TAG, "Captured video size: "
                            + (messageBox.videoFile != null
                            ? messageBox.videoFile.length() + " bytes" : "Failed"));
                    Uri uri = messageBox.handleCapturedMedia(messageBox.videoFile, data);
                    if (messageBox.callbacks != null && uri != null) {
                        messageBox.callbacks.onVideoCaptured(uri);
                    }
                    messageBox.videoFile = null;
                    return;
                }
                switch (requestCode) {
                    // Request code 13372 does the same for a captured photo with photoFile and
                    // onImageCaptured.
                    case 13372: {
                        Analytics.trackEventWithAttributes("event", "media", "label", "photo");
                        Uri uri = messageBox.handleCapturedMedia(messageBox.photoFile, data);
                        if (messageBox.callbacks != null && uri != null) {
                            messageBox.callbacks.onImageCaptured(uri);
                        }
                        messageBox.photoFile = null;
                        return;
                    }
                    // Request code 13373 passes the picked item's URI and "media_type" extra to
                    // onMediaSelected.
                    case 13373: {
                        Analytics.trackEventWithAttributes("event", "media", "label", "photo");
                        Uri selected = data.getData();
                        String mediaType = data.getStringExtra("media_type");
                        messageBox.callbacks.onMediaSelected(selected, mediaType);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the user tries to send a message written in the message text field.
     *
     * @return Whether the message was sent out or not.
     */
    @Override
    public final boolean onSendMessage(String message) {
        // Both send paths throw IllegalStateException on failure; the catch shows a snackbar when
        // attached and returns false.
        try {
            String text = message.trim();
            // In real-emotion mode the selected emotion's id goes with the text and the mode is
            // switched off afterwards.
            if (emotionChooser.isVisible()) {
                RealEmotion realEmotion;
                final RealEmotion selectedRealEmotionElement =
                        emotionChooser.getSelectedRealEmotionElement();
                realEmotion = selectedRealEmotionElement;
                presenter.sendMessage(text, chatName, chatType,
                        realEmotion.getRealEmotionId());
                messageBox.toggleRealEmotionMode();
            } else {
                presenter.sendMessageNoAttachment(text, chatName, chatType);
                // Clearing the highlight: every highlighted position is cleared, but only the
                // first key's item is rebound.
                chatAdapter.highlightedMessage = null;
                if (chatAdapter.highlightedPositions.size() > 0) {
                    int keyAt = chatAdapter.highlightedPositions.keyAt(0);
                    chatAdapter.highlightedPositions.clear();
                    chatAdapter.notifyItemChanged(keyAt);
                }
            }
            return true;
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                showErrorSnackbar(R.string.msg_chat_error_sending_message_short);
            }
            return false;
        }
    }

    /**
     * When image is captured, open confirmation dialog
     */
    @Override
    public final void onImageCaptured(Uri uri) {
        openMediaConfirmation(uri, "image/jpeg");
    }

    /**
     * When media is selected, open confirmation dialog
     */
    @Override
    public final void onMediaSelected(Uri uri, String mime) {
        openMediaConfirmation(uri, mime);
    }

    /**
     * When video is captured, open confirmation dialog
     */
    @Override
    public final void onVideoCaptured(Uri uri) {
        openMediaConfirmation(uri, "video/mp4");
    }

    /**
     * Builds the long snackbar and hands it to styleSnackbar; without a view only a warning is
     * logged.
     */
    private void showErrorSnackbar(int stringId) {
        View view = getView();
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, getResources().getString(stringId),
                    Snackbar.LENGTH_LONG);
            MessengerUtils.styleSnackbar(snackbar, getActivity());
        } else {
            Logger2.warn(TAG, "Couldn't showUserInfo because view was unavailable");
        }
    }

    @Override
    public final void onRealEmotionModeChanged(boolean isRealEmotionMode) {
        if (isRealEmotionMode) {
            emotionChooser.show();
        } else {
            emotionChooser.hide();
        }
    }

    @Override
    public final void onGiphyKeyboardOpened() {
        giphyChooser.setVisibility(View.VISIBLE);
        // Searches the text already typed so results appear without another keystroke.
        giphyChooser.onSearchQueryChanged(messageBox.getText());
    }

    @Override
    public final void onGiphyKeyboardClosed() {
        giphyChooser.setVisibility(View.GONE);
    }

    @Override
    public final void onAttached() {
        super.onAttached();
        // The presenter receives the bound service here and loses it in onDetached.
        presenter.serviceLocator = boundService;
        presenter.initialized = true;
        if (StringUtils.isNotEmpty(chatName)) {
            // Only the URI is removed from the arguments; the media type stays.
            Uri archive = (Uri) getArguments()
                    .getParcelable("CHAT_FILE_URI");
            String contentType = getArguments()
                    .getString("CHAT_FILE_MEDIA_TYPE");
            // Remove the shared file from the arguments so it is handled only once
            getArguments().remove("CHAT_FILE_URI");
            if (archive != null) {
                openMediaConfirmation(archive, contentType);
            }

            // One-to-one chats send shared content at once; group chats wait for
            // showGroupMembership or onGroupMembershipError.
            if (!isGroupChat) {
                sendPendingFiles(true);
                sendPendingText(true);
            }
        }
    }

    @Override
    public final void onConnected() {
        super.onConnected();

        // Recorded so onSaveInstanceState and onCreateView can restore the login state.
        loggedIn = true;

        presenter.syncHistory(true);

        // User chats enable the action buttons and sync the profile when a name is set; every
        // other type syncs the room.
        if ("USER".equals(chatType)) {
            messageBox.setActionButtonsEnabledState(true);
            if (StringUtils.isNotEmpty(chatName)) {
                presenter.syncProfile(chatName);
            }
        } else {
            presenter.syncRoom(chatName);
        }
        // The adapter exists only after onActivityCreated. runOnUiThread runs at once on the main
        // thread and posts otherwise.
        if (isAdded() && chatAdapter != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::notifyAdapterChanged);
            }
        }
    }

    private void notifyAdapterChanged() {
        chatAdapter.notifyDataSetChanged();
    }

    /** Sends a text shared into the chat that is already shown. */
    public final void sendSharedText(String text) {
        presenter.sendMessageNoAttachment(text, chatName, chatType);
    }

    /**
     * The text is read and removed before checking permission, so it is either sent or reported
     * once and never retried; false means the user is not a group member.
     */
    private void sendPendingText(boolean permissionGranted) {
        String sharedMessage = getArguments()
                .getString("CHAT_MESSAGE");
        getArguments().remove("CHAT_MESSAGE");
        if (sharedMessage != null) {
            if (permissionGranted) {
                presenter.sendMessageNoAttachment(sharedMessage, chatName, chatType);
            } else {
                showErrorSnackbar(R.string.msg_chat_error_sending_message_short);
            }
        }
    }

    /**
     * Like sendPendingText: the files are removed from the arguments whether they are sent or
     * refused.
     */
    private void sendPendingFiles(boolean permissionGranted) {
        Context context = getContext();
        Bundle args = getArguments();
        if (context != null && args != null && args
                .containsKey("chat_files_to_share")) {
            Parcelable[] parcelables = args
                    .getParcelableArray("chat_files_to_share");
            args.remove("chat_files_to_share");
            if (parcelables != null) {
                if (permissionGranted) {
                    sendSharedFiles(IntentUriResolver.FileAttachment.fromParcelableArray(parcelables));
                } else {
                    showErrorSnackbar(R.string.msg_chat_error_sending_message_short);
                }
            }
        }
    }

    /**
     * Images upload one by one as vetted JPEGs; videos are collected and sent together; other file
     * types are ignored.
     */
    public final void sendSharedFiles(IntentUriResolver.FileAttachment[] files) {
        List<Uri> videos = new ArrayList<>();
        for (IntentUriResolver.FileAttachment file : files) {
            switch (file.getFileType()) {
                case IMAGE:
                    sendMedia(file.getFileUri(), "image/jpeg", true);
                    break;
                case VIDEO:
                    videos.add(file.getFileUri());
                    break;
                default:
                    break;
            }
        }

        if (videos.size() > 0) {
            sendVideos(videos.toArray(new Uri[videos.size()]), false);
        }
    }

    /**
     * Shows a warning when several videos are shared, and sends only the first video
     * once the user has confirmed.
     */
    private void sendVideos(Uri[] videoUris, boolean forceSend) {
        if (videoUris != null && videoUris.length > 0) {
            // With several videos and no force, they wait in pendingVideoUris while a warning
            // dialog is shown; onPositive calls back with forceSend true. Example: 3 videos open
            // the dialog, and after confirming the first uploads and the other two are deleted.
            if (!forceSend && videoUris.length > 1) {
                pendingVideoUris = videoUris;
                InfoDialogFragment dialog = InfoDialogFragment.newInstance(getContext(),
                        R.drawable.ic_messenger_message_warning,
                        R.string.msg_chat_title_one_video_shared,
                        R.string.msg_chat_message_one_video_shared);
                dialog.setTargetFragment(this, REQUEST_CODE_SINGLE_VIDEO_SHARED);
                dialog.show(getFragmentManager(), SINGLE_VIDEO_FRAGMENT);
                return;
            }
            sendMedia(videoUris[0], "video/mp4", true);

            // Delete the remaining videos after sending the first one.
            for (int i = 1; i < videoUris.length; i++) {
                MessengerUtils.deleteFile(videoUris[i]);
            }
            pendingVideoUris = null;
        }
    }

    @Override
    public final void onPositive(int requestCode) {
        if (requestCode == REQUEST_CODE_SINGLE_VIDEO_SHARED) {
            sendVideos(pendingVideoUris, true);
        } else if (requestCode == REQUEST_CODE_ENABLE_PREVIEW_LINK) {
            session.setShowLinkPreview(true);
            chatAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CODE_AUTOMATIC_DOWNLOAD) {
            presenter.showVideo(openVideoMessageId);
        }
    }

    @Override
    public final void onNegative(int requestCode) {
        if (requestCode == REQUEST_CODE_AUTOMATIC_DOWNLOAD) {
            presenter.showVideo(openVideoMessageId);
        }
    }

    @Override
    public final void sendGifFromUri(Uri uri) {
        UploadService.startUpload(getContext(), uri, "image/gif", chatName, chatType,
                true);
    }

    @Override
    public final void loadImageInto(ImageView imageView, long messageId, String messageUri) {
        FragmentActivity activity = getActivity();
        if (isActivityUnavailable(activity)) {
            return;
        }

        Intent intent = PictureActivity.newIntent(activity, messageId, messageUri);
        Drawable d = imageView.getDrawable();

        Bundle options = null;
        if (d != null) {
            BitmapDrawable drawable = (BitmapDrawable) d;
            Bitmap bitmap = drawable.getBitmap();
            androidx.core.app.ActivityOptionsCompat activityOptions =
                    androidx.core.app.ActivityOptionsCompat.makeThumbnailScaleUpAnimation(imageView, bitmap, 0, 0);
            options = activityOptions.toBundle();
        }
        androidx.core.app.ActivityCompat.startActivity(activity, intent, options);
    }

    @Override
    public final void onMessageRemoved(long messageId) {
        if (isActivityUnavailable(getActivity())) {
            return;
        }

        openVideoMessageId = messageId;
        boolean isAutomaticDownloadDialogShown = session
                .preferences.getBoolean("AUTOMATIC_DOWNLOAD_DIALOG_ALREADY_SHOWN", false);
        if (!isAutomaticDownloadDialogShown) {
            DownloadDialogFragment fragment = DownloadDialogFragment.newInstance(getActivity());
            fragment.setTargetFragment(this, REQUEST_CODE_AUTOMATIC_DOWNLOAD);
            fragment.show(getFragmentManager(), AUTOMATIC_DOWNLOAD_FRAGMENT);
        } else {
            presenter.showVideo(messageId);
        }
    }

    @Override
    public final void onItemSelected(ChatMessageItem item) {
        presenter.retryMessage(item);
    }

    /**
     * Passes the failed message to the presenter.
     *
     * @param chatMessageItem holds an item information
     */
    @Override
    public final void onItemRetry(ChatMessageItem chatMessageItem) {
        presenter.deleteFailedMessage(chatMessageItem, chatName);
    }

    /**
     * Displays dialog to enable link preview
     */
    @Override
    public final void onRetryRequested() {
        InfoDialogFragment previewDialog = InfoDialogFragment.newInstance(getActivity(),
                R.drawable.ic_messenger_message_info,
                R.string.msg_chat_title_enable_link_preview,
                R.string.msg_chat_message_enable_link_preview,
                R.string.msg_chat_allow_enable_link_preview,
                R.string.msg_chat_deny_enable_link_preview);
        // onPositive handles this dialog's confirmation by enabling link previews.
        previewDialog.setTargetFragment(this, REQUEST_CODE_ENABLE_PREVIEW_LINK);
        previewDialog.show(getFragmentManager(), ENABLE_PREVIEW_LINK_FRAGMENT);
    }

    @Override
    public final void updateMessageText(long messageId, String newBody) {
        presenter.loadLinkPreview(messageId, newBody);
    }

    @Override
    public final File getMessageFile(ChatMessage message,
                                           XFile.FileType fileType) throws IOException {
        return ChatPresenter.getOriginalFile(message, fileType);
    }

    @Override
    public final Single<Boolean> checkFileAvailable(final ChatMessage message) {
        // Asks the bound service to decrypt the message; boundService is set only while the
        // service is bound.
        return boundService.decryptMessage(message);
    }

    @Override
    public final void onStringSelected(String jid) {
        // Same guard as the profile menu item, so repeated taps open one profile screen.
        if (!profileOpening) {
            openUserProfile(jid);
        }
    }

    @Override
    public final boolean isMessageSelected(long msgId) {
        return boundService != null && boundService.getClient(FileTransferManager.class)
                .uploadingIds.contains(msgId);
    }

    @Override
    public final void onClearSelection() {
        InfoDialogFragment.newInstance(getContext(),
                R.drawable.ic_encryption_failed,
                R.string.msg_chat_title_message_unreadable,
                R.string.msg_chat_message_message_unreadable)
                .show(getFragmentManager(), "EncryptionInfo");
    }

    private static boolean isActivityUnavailable(Activity activity) {
        if (activity == null) {
            Logger2.debug2(TAG, "Ignoring open media event");
            return true;
        }
        return false;
    }

    @Override
    public final void showVideoActivity(long msgId) {
        Intent i = new Intent(getActivity(), VideoActivity.class);
        i.putExtra("msgId", msgId);
        startActivity(i);
    }

    @Override
    public final void removeMessageById(long id) {
        chatAdapter.removeById(id);
    }

    /**
     * Re-queries the chat and forces observation to restart for it.
     */
    private void reloadChat() {
        chat = chatRepository.findChat(chatName);
        updateChatDetails(chat, true);
    }

    /**
     * With force the presenter's chat observation restarts for this chat's id. When the stored
     * name differs from chatName, the new name is adopted and written back to the arguments so a
     * recreated fragment opens it, messages are observed under it, and the chat is marked read.
     */
    private void updateChatDetails(Chat conversation, boolean force) {
        Logger2.debug2(TAG, "Update chat details: " + conversation);

        if (conversation != null) {
            if (force) {
                presenter.stopObservingChat();
                presenter.observeChat(conversation.getId());
            }

            if (chatName == null || !conversation.getName().equals(chatName)) {
                chatName = conversation.getName();
                scheduleChatNameRefresh();

                getArguments().putString("ROW_CHAT_NAME", chatName);
                presenter.observeMessageChanges(conversation.getName());

                markLastMessageRead();
            }

            presenter.onTypingInput(chatName);
            updateProfileMenuItem();
        }

        // These steps run even with no chat row, keeping the banner, menu, message box and title
        // consistent.
        isBlocked = profileRepository.isContact(chatName);
        if (isGroupChat && groupSettingsItem != null) {
            groupSettingsItem.setVisible(groupMember);
        }
        logChatState();

        MessengerUtils.setFragmentTitle(this, title);
        unknownUserActionsView.setVisibility(canToggleVisibility() ? View.VISIBLE : View.INVISIBLE);
        messageBox.setImageIconsEnabled(Chat.isJid(chatName));
        setHasOptionsMenu(true);

        // Only a visible fragment claims the open chat name, since onPause clears it.
        if (isVisible()) {
            chatPresence.openChatName = (chatName);
        }
    }

    @Override
    public final void renderMessages(List<ChatMessageItem> messages) {
        Logger2.debug2(TAG, "Render messages called: " + messages.size());
        messagesSubject.onNext(messages);
    }

    @Override
    public final void addMessage(ChatMessageItem message) {
        messagesSubject.onNext(Collections.singletonList(message));
    }

    @Override
    public final void updateMessage(ChatMessageItem message) {
        messagesSubject.onNext(Collections.singletonList(message));
    }

    @Override
    public final void markMessageDeleted(ChatMessageItem item) {
        item.deleted = true;
        messagesSubject.onNext(Collections.singletonList(item));
    }

    /**
     * Hides at once and resets the scroll target, then fades alpha to 0 so a later fade-in in
     * onUpdate starts from transparent.
     */
    final void hideNewMessageView() {
        newMessageView.setVisibility(View.GONE);
        firstMessageToScrollTo = 0;
        newMessageView.animate()
                .alpha(0F)
                .setDuration(300L)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        newMessageView.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Queued through the updater so the header refresh runs in turn with the message list changes.
     */
    private void scheduleChatNameRefresh() {
        actionSubject.onNext(this::refreshChatName);
    }

    /**
     * Rebinds the adapter's last position, which carries the chat JID.
     */
    private void refreshChatName() {
        chatAdapter.chatJid = chatName;
        chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
    }

    @Override
    public final void showError(int code) {
        showErrorSnackbar(code);
    }

    @Override
    public final void showGroupMembership(boolean isGroupMember) {
        if (!isAdded()) {
            return;
        }
        groupMember = isGroupMember;
        updateChatDetails(chat, false);
        sendPendingText(isGroupMember);
        sendPendingFiles(isGroupMember);
    }

    @Override
    public final void onGroupMembershipError(Throwable error) {
        if (!isAdded()) {
            return;
        }
        Logger2.warn(TAG,
                "Failed to check if user is still a group member: " + error.getMessage());
        groupMember = true;
        updateChatDetails(chat, false);
        sendPendingText(true);
        sendPendingFiles(true);
    }

    @Override
    public final void showChatItem(ChatListItem item) {
        chat = item.chat;
        updateChatDetails(chat, false);
    }

    @Override
    public final void showChatTitle(ChatTitle chatTitle) {
        title = chatTitle.title;
        toolbar.setTitle(title);
        toolbar.setSubtitle(chatTitle.subtitle);
        updateProfileMenuItem();

        actionSubject.onNext(this::refreshHeaderData);
    }

    /**
     * Rebinds the last position with the partner name; with a chat row it rebinds again after
     * setting showSender from membership and unreadCount from the participant count.
     */
    private void refreshHeaderData() {
        chatAdapter.partnerName = title;
        chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);

        if (chat != null) {
            chatAdapter.showSender = groupMember;
            chatAdapter.unreadCount = chat.getNumOfParticipants();
            chatAdapter.notifyItemChanged(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Needs both the inflated menu item and a title, so it is called from onCreateOptionsMenu,
     * showChatTitle and updateChatDetails, and whichever runs last loads the icon.
     */
    private void updateProfileMenuItem() {
        if (userProfileItem != null && title != null) {
            profileMenuIcon = new AvatarLoader.MenuIconTarget(getContext(), userProfileItem);
            profileImageLoader
                    .loadMenuIcon(chatName, title, profileMenuIcon, R.dimen.ab_icon_size_full);
            userProfileItem.setEnabled(true);
        }
    }

    @Override
    public final Context getHostContext() {
        return getContext();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(BooleanHolder info) {
        logChatState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(FlagState flags) {
        session.setContactsSyncRequired(false);
        presenter.onTypingInput(chatName);
        presenter.updateUserUnknown(chatName);
    }

    @Override
    public final void onMessageError(MessageException error) {
        if (error.errorType.errorCode ==
                SmsException.ErrorCode.INVALID_PHONE_NUMBER) {
            invitationErrorDialogState = new Bundle();
            invitationErrorDialogState.putString(TAG_ITEM_ID_KEY, error.title);
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    R.string.msg_chat_title_invitation_invalid_phone_number,
                    R.string.msg_chat_message_invitation_invalid_phone_number,
                    R.string.msg_chat_fix_invitation_invalid_phone_number,
                    android.R.string.cancel, invitationErrorDialogState, new String[]{this.title});
            dialog.setTargetFragment(this, REQUEST_CODE_INVITATION_INVALID_PHONE);
            dialog.show(getFragmentManager(), INVITATION_CHAT_ERROR_FRAGMENT);
        } else if (error.errorType.errorCode ==
                SmsException.ErrorCode.USER_ALREADY_REGISTERED) {
            // For an already registered user the error carries the new id; without "@" the server
            // domain is appended, so "12345" becomes "12345@" plus that domain.
            String newChatId = error.errorType.message;
            if (!newChatId.contains("@")) {
                AppInfo info = new AppInfo(getActivity());
                newChatId += "@" + info.getServerDomain();
            }

            String oldChatId = chatName;
            chatName = newChatId;
            scheduleChatNameRefresh();

            // The profile moves to the new id. If a chat already exists there, the old chat is
            // deleted; otherwise the chat is renamed.
            contactsManager.chatGateway.updateProfile(oldChatId, newChatId);
            if (chatRepository.findChat(newChatId) != null) {
                contactsManager.chatGateway.deleteChat(oldChatId);
                return;
            }
            contactsManager.setChatName(oldChatId, newChatId);
        }
    }

    @Override
    public final void onBlockedChanged(boolean isBlocked) {
        this.isBlocked = isBlocked;
        unknownUserActionsView.setVisibility(canToggleVisibility() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final void setVoiceRecognitionSupported(boolean supported) {
        messageBox.setVoiceRecognitionSupported(supported);
    }

    @Override
    public final void onParseResult(final long messageId, OGParseResult ogParseResult) {
        Logger2.debug2("ChatMessageAdapter",
                "Parse result for message " + messageId + ": " + ogParseResult);
        chatAdapter.linkPreviews.put(messageId, ogParseResult);
        chatAdapter.expandedIds.remove(messageId);
        chatAdapter.removeById(messageId);
    }

    public final String getChatName() {
        return chatName;
    }

    /**
     * profileOpening stays set until the next onResume; the host activity receives a fragment type
     * of 2 and the profile fragment's arguments as extras.
     */
    private void openUserProfile(String jid) {
        profileOpening = true;
        Bundle profileArgs = OtherUserProfileFragment.newArguments(jid);
        Intent intent = new Intent(getActivity(), this.activityClass);
        intent.putExtra("bFragmentType", 2);
        intent.putExtra("bFragmentExtras", profileArgs);
        startActivity(intent);
    }

    /**
     * Resumes chat from where it was left off.
     * If the message box is empty but the original text is not empty - restores original text
     */
    @Override
    public final void setMessageText(String text) {
        if (messageBox.getText().isEmpty() && !text.isEmpty()) {
            messageBox.setText(text);
        }
    }

    @Override
    public final void onNewMessageAdded() {
        chatAdapter.notifyItemInserted(chatAdapter.getItemCount());
    }

    @Override
    public final void onCustomActionClick() {
        messageBox.onCustomActionClick();
    }

    @Override
    public final void onItemSelected(Category category, Item item) {
        messageBox.onItemSelected(category, item);
    }

    /**
     * Returns true when back closed the media keyboard or left real-emotion mode, for example when
     * the emotion chooser is visible. The emoji button is toggled first while the media keyboard
     * shows.
     */
    public final boolean handleBackPressed() {
        if (messageBox.isMediaKeyboardShown()) {
            messageBox.emojiButton.toggle();
        }
        boolean hidMediaKeyboard = mediaKeyboard != null && mediaKeyboard.hideIfVisible();
        boolean shouldShowRealEmotions =
                emotionChooser != null && emotionChooser.getVisibility() == View.VISIBLE;
        if (shouldShowRealEmotions) {
            messageBox.toggleRealEmotionMode();
        }
        return hidMediaKeyboard || shouldShowRealEmotions;
    }

    @Override
    public final void onTakeImageDisabled() {
        messageBox.setTakeImageEnabled(false);
    }

    @Override
    public final void onTakeVideoDisabled() {
        messageBox.setTakeVideoEnabled(false);
    }

    @Override
    public final void showRealEmotions(List<RealEmotion> realEmotions) {
        messageBox.setRealEmotionsCount(realEmotions.size());
        emotionChooser.setRealEmotions(realEmotions);
    }

    @Override
    public final void onClose() {
        messageBox.toggleRealEmotionMode();
    }

    @Override
    public final void onDetached() {
        super.onDetached();
        presenter.initialized = false;
        presenter.serviceLocator = null;
    }

    /**
     * Update the "logged in" status to trigger history pull on reconnect.
     */
    @Override
    public final void onConnectionLost() {
        super.onConnectionLost();
        loggedIn = false;
        presenter.syncHistory(false);
    }

    /**
     * Stops observing the chat and saves the draft.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Teardown mirrors onResume: messages are marked seen, image loading stops, the event bus
        // is unregistered and the open chat name is cleared.
        chatRepository.markAllMessagesSeen(chatName);
        imagesDownloader.unbind();
        eventBus.unregister(this);
        chatPresence.openChatName = null;
        messageBox.hideKeyboard();
        connectionStateIndicator.cancelAnimation();

        connectionPresenter.onPause();
        connectionPresenter.detachView(false);
        // Observation stops before the draft is saved with the current box text; the message and
        // chat subscriptions are re-created on the next resume.
        presenter.stopObservingChat();
        presenter.saveDraft(chat, messageBox.getText());
        presenter.messageObserver.unsubscribe();
        if (presenter.chatSubscription != null) {
            presenter.chatSubscription.unsubscribe();
        }
    }

    @Override
    public final void onDestroyView() {
        // The presenter is detached and the emoji load and updater are cancelled, so no callback
        // touches views after they are gone.
        presenter.detachView(false);
        if (emojiSubscription != null) {
            emojiSubscription.unsubscribe();
        }
        if (messageLoader != null) {
            messageLoader.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public final void onGiphySelected(GiphyItem item) {
        presenter.sendGif(item.previewGifUrl);
        messageBox.toggleGiphyKeyboard();
        messageBox.setText("");
    }

    @Override
    public final void onDialogButtonClicked(Bundle token, int button, int requestCode) {
        if (requestCode == REQUEST_CODE_INVITATION_INVALID_PHONE) {
            Context context = getActivity();
            Intent intent = new Intent("android.intent.action.EDIT");
            long contactId = contactsManager.getRawContactId(chatName);
            intent.setData(contactId >= 0L
                    ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))
                    : ContactsContract.Contacts.CONTENT_URI);
            // Asks the editor to close itself after saving, returning to this chat.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            context.startActivity(intent);
            editedContactId = contactId;
            inContactEditingMode = true;
        }
    }

    /**
     * Marks the message as failed when the invitation error dialog is dismissed.
     */
    @Override
    public final void onDialogDismissed(Bundle token, int requestCode) {
        if (requestCode == REQUEST_CODE_INVITATION_INVALID_PHONE) {
            String tag = token.getString(TAG_ITEM_ID_KEY);
            if (tag != null) {
                messageRepository.updateStateByKeys(session.getLabel(), tag,
                        ChatMessage.State.FAILED);
            }
        }
    }

    @Override
    public final void onUpdate(List<ChatMessageItem> after,
                                              List<ChatMessageItem> before) {
        // While messages are counted for this chat, its notification is dismissed and the messages
        // are marked seen.
        if (isVisible() && chatRepository.countMessages(chatName, session.getLabel()) > 0) {
            chatPresence.dismissChat(chatName);
            chatRepository.markAllMessagesSeen(chatName);
        }

        // A restored list position wins over any automatic scrolling on this update and is applied
        // once.
        if (listState != null) {
            if (listState != null) {
                messageList.getLayoutManager().onRestoreInstanceState(listState);
                listState = null;
            }
        } else if (!before.isEmpty() && !after.isEmpty()) {
            // Index 0 is the newest item. When it is unchanged, or the old one had no id, the list
            // gained nothing at the bottom, and only a visible banner's target moves up by one.
            ChatMessage lastMessage = before.get(0).message;
            ChatMessage newMessage = after.get(0).message;
            boolean newMessageAdded =
                    newMessageView.getVisibility() == View.VISIBLE;

            if (lastMessage.getId() == null || lastMessage.getId().equals(newMessage.getId())) {
                if (lastMessage.getId() != null && newMessageAdded) {
                    firstMessageToScrollTo++;
                }
            } else {
                // New message at the bottom: when the user has scrolled away and someone else sent
                // it, the banner appears or its target moves; at the bottom the list follows to
                // position 0. Example: banner shown at 0, two more arrive, and a tap scrolls to 2.
                int firstVisibleItemPos =
                        ((LinearLayoutManager) messageList.getLayoutManager()).findFirstVisibleItemPosition();
                boolean shouldShowNewMessageButton =
                        firstVisibleItemPos > 0
                                && newMessage.getFrom() != null
                                && !newMessage.getFrom().equals(currentUserId);

                if (shouldShowNewMessageButton) {
                    if (newMessageAdded) {
                        firstMessageToScrollTo++;
                    } else {
                        newMessageView.setVisibility(View.VISIBLE);
                        newMessageView.animate()
                                .alpha(1F)
                                .setDuration(300L)
                                .setListener(new SimpleAnimatorListener() {
                                    @Override
                                    public final void onAnimationEnd(Animator animator) {
                                        newMessageView.setVisibility(View.VISIBLE);
                                        newMessageView.setAlpha(1F);
                                    }
                                }).start();
                        firstMessageToScrollTo = 0;
                    }
                } else if (firstVisibleItemPos == 0) {
                    messageList.scrollToPosition(0);
                }
            }
        } else {
            // Either list empty: jump to the newest message.
            messageList.scrollToPosition(0);
        }

        // Runs only after the invalid-phone dialog started the edit and onResume has set the
        // pending flag.
        if (inContactEditingMode && contactEditPending) {
            inContactEditingMode = false;
            contactEditPending = false;

            Context context = getActivity();
            // The edited contact's number is read back and formatted for the current region. The
            // chat is then renamed to it and the contact's stored number moved over.
            String newNumber = ChatMessageSender.findPhoneNumber(context.getContentResolver(), editedContactId);
            if (newNumber != null) {
                newNumber = contactsManager.preferences.formatPhoneNumber(newNumber, context,
                        contactsManager.contactsConfig.getCountryCode());
                contactsManager.chatGateway.changePhoneNumber(chatName, newNumber);
                contactsManager.setChatName(chatName, newNumber);
            }
            // With a new number the chat is renamed and the last message's item is resent as an
            // invitation; without one the chat is deleted and the activity closed.
            if (newNumber != null) {
                chatName = newNumber;
                scheduleChatNameRefresh();

                // The last message's item is resent as the invitation to the corrected number.
                ChatMessage pendingMessage = chatAdapter
                            .getItem(chatAdapter.getLastMessageIndex()).message;

                presenter.inviteUserWithMessage(chatName, pendingMessage);
            } else {
                chatRepository.deleteChat(chat.getId());
                getActivity().finish();
            }
        }

        // A missing chat row triggers a forced reload; otherwise details refresh without
        // restarting observation.
        if (chat == null) {
            reloadChat();
        } else {
            updateChatDetails(chat, false);
        }

        // A room status message at the head of a group chat re-checks membership.
        if (isGroupChat && !after.isEmpty()
                && after.get(0).message.getType() == ChatMessage.Type.ROOM_STATUS) {
            presenter.checkGroupMembership(chatName);
        }

        // On the first load, scroll to the target message.
        if (before.isEmpty()) {
            // Every item with the target message's id scrolls the list; the last match decides the
            // final position.
            for (int i = 0; i < after.size(); i++) {
                ChatMessageItem messageItem = after.get(i);
                if (scrollTargetMessage != null && messageItem.message.getId() != null
                        && messageItem.message.getId()
                        .equals(scrollTargetMessage.getId())) {
                    messageList.getAdapter().getItemCount();
                    messageList.scrollToPosition(i);
                }
            }
        }
    }
}
