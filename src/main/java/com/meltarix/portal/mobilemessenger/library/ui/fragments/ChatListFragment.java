package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.ContactsObserver;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.EmojiLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.storage.CallbackRegistrar;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.storage.PushCallbacks;
import com.meltarix.portal.mobilemessenger.library.storage.StateListener;
import com.meltarix.portal.mobilemessenger.library.data.ChatListItem;
import com.meltarix.portal.mobilemessenger.library.injection.ActivityModule;
import com.meltarix.portal.mobilemessenger.library.model.BooleanHolder;
import com.meltarix.portal.mobilemessenger.library.model.BooleanPair;
import com.meltarix.portal.mobilemessenger.library.model.ChatTypeHolder;
import com.meltarix.portal.mobilemessenger.library.extensions.FragmentDialogsKt;
import com.meltarix.portal.mobilemessenger.library.view.ChatListObserver;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.presenter.ChatListPresenter;
import com.meltarix.portal.mobilemessenger.library.presenter.ConnectionStatePresenter;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionScheduler;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ChatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsInvitationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.Checkable;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DiffingListUpdater;
import com.meltarix.portal.mobilemessenger.library.ui.misc.DividerItemDecoration;
import com.meltarix.portal.mobilemessenger.library.ui.misc.FabScrollController;
import com.meltarix.portal.mobilemessenger.library.ui.misc.PagedMessageLoadingScrollListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SortedIndexList;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SwipeToDeleteCallback;
import com.meltarix.portal.mobilemessenger.library.ui.view.ConnectionStateView;
import com.meltarix.portal.mobilemessenger.library.ui.view.ConnectionStateViewV14;
import com.meltarix.portal.mobilemessenger.library.ui.view.ContactsPermissionDeniedView;
import com.meltarix.portal.mobilemessenger.library.ui.view.LoadingContactsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * Fragment that displays list of available chats.
 */
public class ChatListFragment extends BoundFragment implements StateListener,
        ChatListAdapter.ChatItemListener, TimeZoneDialogFragment.ErrorMessageListener, GroupDeleteDialog
                .OnCheckboxCheckedListener, SwipeToDeleteCallback.SwipeListener, DiffingListUpdater
                .UpdateCallback<ChatListItem>, Checkable, ChatListObserver {

    /**
     * Keys for saved state. STATE_REGISTRATION_DISMISSED is also the key used in the fragment
     * arguments.
     */
    private static final String STATE_LIST = "STATE_LIST";
    private static final String STATE_REGISTRATION_DISMISSED = "updatePhoneNumberIsShown";
    private static final String STATE_GROUP_DELETION = "group_pending_deletion_confirmation_id";
    // request code of the group delete confirmation dialog
    private static final int GROUP_DELETE_CONFIRMATION = 443;

    private static final int REQUEST_MOBILE_NUMBER_UPDATE = 442;

    // Tag for logging
    static final String TAG = "h";
    private PublishSubject<List<ChatListItem>> chatsSubject;
    @Inject
    @javax.inject.Named("registrationActivityClass")
    public Class<? extends AppCompatActivity> registrationActivityClass;

    @Inject
    public ChatListAdapter chatListAdapter;

    @Inject
    public ChatListPresenter chatListPresenter;

    @Inject
    public Provider<EmojiDetector> emojiDetectorProvider;
    private Subscription emojiSubscription;

    @Inject
    public UserPreferences settings;

    @Inject
    public EventBus eventBus;

    @Inject
    public OptInDialogHost feedbackHelper;

    @Inject
    public PushCallbacks phoneSyncManager;

    @Inject
    public PushRegistrationStore appConfig;

    @Inject
    public SortedIndexList<ChatListItem> chatDiffConfig;

    @Inject
    public UserDataStore profileRepository;

    @Inject
    public ConnectionStatePresenter connectionTracker;

    private CallbackRegistrar callbacks;

    View greetingView;

    CoordinatorLayout coordinatorLayout;

    Snackbar accountSnackbar;

    Snackbar tokenSnackbar;

    LoadingContactsView loadingView;

    FloatingActionMenu newChatMenu;

    FabScrollController fabScrollHider;

    RecyclerView chatList;

    // Did the user deny the permission "READ_CONTACTS"?
    private boolean permissionDenied = false;

    // Did the user hide the view that prompts to add phone number
    // to registration?
    boolean registrationDismissed;

    DiffingListUpdater<ChatListAdapter, ChatListItem> chatListLoader;

    private ScrollToTopObserver scrollObserver;

    private ConnectionStateView connectionStateView;
    // Group deletion confirmation data

    private ChatListItem pendingDeleteChat;

    private ItemTouchHelper swipeHelper;

    /**
     * -1 means no group deletion is waiting to be restored.
     */
    long pendingDeletionId = -1;

    PagedMessageLoadingScrollListener scrollListener;

    ContactsPermissionDeniedView permissionDeniedView;

    /**
     * Factory method to get new instance of chat list fragment.
     *
     * @return new chat list fragment instance
     */
    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();

        Bundle args = new Bundle();
        // New instances start with registration not dismissed.
        args.putBoolean(STATE_REGISTRATION_DISMISSED, false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The registrar comes from the context if it implements CallbackRegistrar; otherwise from
        // getParentFragment() when getParentFragment() does.
        if (context instanceof CallbackRegistrar) {
            callbacks = (CallbackRegistrar) context;
        } else if (getParentFragment() != null && getParentFragment() instanceof CallbackRegistrar) {
            callbacks = (CallbackRegistrar) getParentFragment();
        }
    }

    /**
     * Lifecycle method that is called when fragment is created.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain component and inject dependencies
        MessengerLibrary.INSTANCE.getComponent()
                .plus(new ActivityModule(getActivity()))
                .inject(this);
        Bundle args = this.getArguments();
        if (args != null) {
            // A saved value takes priority over the argument. newInstance always puts false in the
            // arguments.
            registrationDismissed = (savedInstanceState != null) ?
                            savedInstanceState.getBoolean(STATE_REGISTRATION_DISMISSED) :
                            args.getBoolean(STATE_REGISTRATION_DISMISSED);
        }
        if (savedInstanceState != null) {
            pendingDeletionId = savedInstanceState.getLong(STATE_GROUP_DELETION);
        }
        // The subject must exist before the view is built, because the list loader is created from
        // its observable.
        chatsSubject = PublishSubject.create();
        // Any earlier emoji load is unsubscribed first, so only one callback can set the adapter's
        // detector.
        if (emojiSubscription != null) {
            emojiSubscription.unsubscribe();
        }

        emojiSubscription = EmojiLoader.load(emojiDetectorProvider, this::onEmojiDetectorLoaded,
                this::onEmojiDetectorFailed);

        RealEmotionScheduler.scheduleOneTime();
    }

    private void onEmojiDetectorLoaded(EmojiDetector detector) {
        Logger2.debug2(TAG, "Loaded EmojiDetector");
        chatListAdapter.emojiDetector = detector;
        if (chatListLoader != null) {
            // The list is dispatched whether the detector loads or fails, so chats render either
            // way. The loader is null until the view is built; then the dispatch in onResume() covers it.
            chatListLoader.dispatchTo(this);
        }
    }

    private void onEmojiDetectorFailed(Throwable error) {
        Logger2.warn(TAG, "Failed to load EmojiDetector: " + error.getMessage());
        if (chatListLoader != null) {
            chatListLoader.dispatchTo(this);
        }
    }

    @Override
    public void onUpdate(List<ChatListItem> start, List<ChatListItem> dst) {
        loadingView.setVisibility(View.INVISIBLE);
        // The greeting is shown only when the list passed as start is empty.
        greetingView.setVisibility(start.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        // The menu buttons are shown again when the list grows.
        if (start.size() < dst.size()) {
            fabScrollHider.showButtons();
        }
        // A deletion that was waiting for confirmation when state was saved is restored here. The
        // first update that contains that chat hides its row again and makes it the pending chat
        // once more. Resetting the id to -1 makes this happen only once; if the chat never
        // appears, the id stays set.
        if (pendingDeletionId != -1) {
            for (int i = 0; i < start.size(); i++) {
                ChatListItem item = start.get(i);
                if (item.chat.getId() == pendingDeletionId) {
                    pendingDeleteChat = item;
                    this.chatListAdapter.removeItem(item);
                    pendingDeletionId = -1;
                    break;
                }
            }
        }
        this.chatListAdapter.setFooterVisible(false);
    }

    @Override
    public void onError(Throwable error) {
        Logger2.error(TAG, "Failed to dispatch adapter updates", error);
    }

    /**
     * Initializes the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = MessengerUtils.getThemedContext(getActivity());
        LayoutInflater localInflater = inflater.cloneInContext(themedContext);

        View view = localInflater.inflate(R.layout.fragment_chat_list, container, false);
        greetingView = view.findViewById(R.id.greeting_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.chat_list_coordinator_layout);
        loadingView = (LoadingContactsView) view.findViewById(R.id.loading_contacts_view);
        newChatMenu = (FloatingActionMenu) view.findViewById(R.id.new_chat);

        int primaryColor = MessengerUtils.getThemeColor(themedContext, R.attr.primaryRoundButtonButtonIconColor);
        // Prepare collapsible menu for single chat or group
        Drawable newMessageDrawable = getTintedDrawable(themedContext, R.drawable.ic_new_message, primaryColor);


        newChatMenu.getMenuIconView().setImageDrawable(newMessageDrawable);
        newChatMenu.setIconAnimated(false);
        // The menu is not clickable while closed. The toggle listeners make it clickable when
        // opened, so a tap on the open menu closes it.
        newChatMenu.setOnClickListener(this::onNewChatClick);
        newChatMenu.setClickable(false);

        // From Lollipop on, the icon plays animated vectors on toggle. Older versions just swap
        // between two tinted drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable menuIcon = getTintedDrawable(themedContext, R.drawable.ic_new_message, primaryColor);

            AnimatedVectorDrawableCompat openAnim = AnimatedVectorDrawableCompat.create(themedContext,
                    R.drawable.ic_anim_new_message_open);
            AnimatedVectorDrawableCompat closeAnim = AnimatedVectorDrawableCompat.create(themedContext,
                    R.drawable.ic_anim_new_message_close);

            newChatMenu.getMenuIconView().setImageDrawable(menuIcon);
            newChatMenu.setIconAnimated(false);
            newChatMenu.setOnMenuToggleListener(opened -> animateMenuIcon(closeAnim, openAnim, opened));
        } else {
            Drawable menuIcon = getTintedDrawable(themedContext, R.drawable.ic_new_message, primaryColor);
            Drawable closeDrawable = getTintedDrawable(themedContext, R.drawable.ic_close, primaryColor);
            newChatMenu.setOnMenuToggleListener(opened -> updateMenuIcon(closeDrawable, menuIcon, opened));
        }

        FloatingActionButton singleChatButton = (FloatingActionButton) newChatMenu.findViewById(R.id.new_1_to_1_chat);
        setupMenuButton(singleChatButton, getTintedDrawable(themedContext, R.drawable.ic_single, primaryColor),
                this::onNewConversationClick);
        FloatingActionButton groupChatButton = (FloatingActionButton) newChatMenu.findViewById(R.id.new_group_chat);
        setupMenuButton(groupChatButton, getTintedDrawable(themedContext, R.drawable.ic_group, primaryColor),
                this::onNewGroupClick);

        chatList = (RecyclerView) view.findViewById(R.id.chat_list_view);
        int dividerId = MessengerUtils.getThemeAttributeResourceId(MessengerUtils.getThemedContext(getActivity()),
                R.attr.chatListSeparator);
        // Initialize chat list
        this.chatList.addItemDecoration(new DividerItemDecoration(getActivity(), dividerId));

        this.chatListAdapter.setHasStableIds(true);
        // The adapter holds this fragment only weakly, so it does not keep the fragment alive.
        this.chatListAdapter.listener = new WeakReference<>(this);
        this.chatList.setAdapter(this.chatListAdapter);

        RecyclerView.ItemAnimator animator = chatList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) animator;
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        fabScrollHider = new FabScrollController(newChatMenu);
        this.chatList.addOnScrollListener(fabScrollHider);

        scrollListener = new PagedMessageLoadingScrollListener() {

            final Runnable footerRunnable = new Runnable() {
                @Override
                public final void run() {
                    chatListAdapter.setFooterVisible(true);
                }
            };

            @Override
            public void loadPage(int page) {
                // The footer change is posted rather than made directly because this runs inside a
                // scroll callback. RecyclerView does not allow adapter changes during scrolling or
                // layout. The footer is hidden again in onUpdate.
                chatList.post(footerRunnable);
                chatListPresenter.loadPage(page);
            }
        };
        this.chatList.addOnScrollListener(scrollListener);

        this.scrollObserver = new ChatListFragment.ScrollToTopObserver(chatList);
        this.chatListAdapter.registerAdapterDataObserver(scrollObserver);
        DiffingListUpdater.Builder<ChatListAdapter, ChatListItem> loaderBuilder = DiffingListUpdater.Builder.of(
                chatListAdapter, chatsSubject.asObservable());
        loaderBuilder.listFilter = chatDiffConfig;
        this.chatListLoader = loaderBuilder.build();

        SwipeToDeleteCallback callback = new SwipeToDeleteCallback(MessengerUtils.getThemedContext(getActivity()), this);
        swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(chatList);

        this.permissionDeniedView = (ContactsPermissionDeniedView) view.findViewById(
                R.id.contacts_permission_denied_view);
        this.connectionStateView = (ConnectionStateView) view.findViewById(R.id.connection_state_indicator);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((ConnectionStateViewV14) connectionStateView).setActionBar(
                    ((AppCompatActivity) getActivity()).getSupportActionBar());
        }

        newChatMenu.setVisibility(View.VISIBLE);
        // The presenter is attached last because its callbacks use the views set up above.
        this.chatListPresenter.attachView(this);

        return view;
    }

    private void onNewChatClick(View view) {
        newChatMenu.close(true);
    }

    private void onNewConversationClick(View view) {
        // An explicit tap overrides an earlier dismissal, so registration is offered again if
        // still needed.
        registrationDismissed = false;
        if (!showRegistrationIfNeeded()) {
            eventBus.post(new ChatTypeHolder(ChatMessage.ChatType.USER));
            newChatMenu.close(true);
        }
    }

    private void onNewGroupClick(View view) {
        registrationDismissed = false;
        if (!showRegistrationIfNeeded()) {
            // When getUserStatus returns 0, the contacts invitation screen opens instead of group
            // creation.
            if (profileRepository.getUserStatus(settings.getPhone()) == 0) {
                startActivity(ContactsInvitationActivity.newIntent(getActivity(), true));
            } else {
                eventBus.post(new ChatTypeHolder(ChatMessage.ChatType.GROUP));
            }
            newChatMenu.close(true);
        }
    }

    private static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return DrawableUtils.tint(drawable, color);
    }

    private void updateMenuIcon(Drawable close, Drawable open, boolean isOpened) {
        newChatMenu.setClickable(isOpened);
        newChatMenu.getMenuIconView().setImageDrawable(isOpened ? close : open);
    }

    private void animateMenuIcon(AnimatedVectorDrawableCompat close, AnimatedVectorDrawableCompat open,
            boolean isOpened) {
        newChatMenu.setClickable(isOpened);
        AnimatedVectorDrawableCompat toAnimate = isOpened ? close : open;
        // AnimatedVectorDrawableCompat.create can return null. In that case the icon is left
        // unchanged.
        if (toAnimate != null) {
            newChatMenu.getMenuIconView().setImageDrawable(toAnimate);
            toAnimate.start();
        }
    }

    private static void setupMenuButton(FloatingActionButton button, Drawable iconDrawable, View.OnClickListener
            clickListener) {
        button.setImageDrawable(iconDrawable);
        button.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pages start at 1, and the first page loads only when logged in.
        int loadPage;
        if (settings.isLoggedIn()) {
            loadPage = 1;
            chatListPresenter.loadPage(loadPage);
        }
    }

    @Override
    public void onLoadStarted() {
        if (chatListAdapter.getItemCount() == 0) {
            loadingView.setShowLoadingMessage(false);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChatsRendered(List<ChatListItem> chats) {
        Logger2.debug2(TAG, "Render chats called: "+chats.size());
        this.chatsSubject.onNext(chats);
    }

    @Override
    public void showLoadingState() {
        // Passing false checks the permission without prompting, so these state changes never open
        // a permission dialog.
        if (hasContactsPermission(false)) {
            loadingView.setShowLoadingMessage(true);
            loadingView.setVisibility(View.VISIBLE);
            greetingView.setVisibility(View.INVISIBLE);
            // Hide menu
            newChatMenu.hideMenu(true);
        }
    }

    @Override
    public void showContentState() {
        if (hasContactsPermission(false)) {
            loadingView.setVisibility(View.INVISIBLE);
            greetingView.setVisibility(View.VISIBLE);
            // Display menu
            newChatMenu.showMenu(true);
        }
    }

    @Override
    public void showMessage(int stringRes) {
        final View fragmentView = getView();
        if (fragmentView != null) {
            Snackbar snackbar = Snackbar.make(fragmentView, stringRes, Snackbar.LENGTH_LONG);
            MessengerUtils.styleSnackbar(snackbar, getActivity());
        }
    }

    @Override
    public void showError(int pluralsRes) {
        final View fragmentView = getView();
        if (fragmentView != null) {
            Snackbar snackbar = Snackbar.make(fragmentView,
                    getResources().getQuantityString(pluralsRes, 1), Snackbar.LENGTH_LONG);
            MessengerUtils.styleSnackbar(snackbar, getActivity());
        }
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {
        final int position = viewHolder.getAdapterPosition();
        Logger2.debug2(TAG, "Item deleted at position: " + position);
        // The swipe helper is detached while the swiped row is handled and attached again at the
        // end. Every path, online or offline, reattaches it.
        swipeHelper.attachToRecyclerView(null);
        if (MessengerUtils.isNetworkConnectedOrConnecting(getActivity())) {
            // The menu buttons are hidden only when the swiped row lies under them, so they do not
            // cover that row while its removal is pending.
            if (MessengerUtils.overlaps(viewHolder.itemView, fabScrollHider.menuButton)) {
                fabScrollHider.hideButtons();
            }
            this.chatListAdapter.markForRemoval(chatListAdapter.getItem(position), position);
        } else {
            // Offline, the row slides back and a message explains why. Nothing is marked for
            // removal.
            this.chatListAdapter.animateRowBack((ChatListAdapter.ChatViewHolder) viewHolder);
            showMessage(R.string.msg_chatlist_error_chat_delete_offline);
        }
        swipeHelper.attachToRecyclerView(chatList);
    }

    @Override
    public void onRemovalFinalized(final ChatListItem itemToDelete) {
        chatListPresenter.deleteChat(itemToDelete);
    }

    @Override
    public void onRemovalsCleared() {
        fabScrollHider.showButtons();
    }

    @Override
    public void onRemovalRequested(ChatListItem itemToDelete) {
        // While a restored deletion has not yet been matched to a row, further group removal
        // requests are ignored. This keeps a second confirmation dialog from replacing the pending
        // chat.
        if (pendingDeletionId != -1) {
            return;
        }

        ChatListFragment.this.pendingDeleteChat = itemToDelete;
        final GroupDeleteDialog deleteDialog = GroupDeleteDialog.newInstance(getActivity());
        deleteDialog.setTargetFragment(this, GROUP_DELETE_CONFIRMATION);
        deleteDialog.show(this.getFragmentManager(), "group_delete_confirmation_dialog");
    }

    @Override
    public void onCheckboxChanged(int requestCode, boolean checked) {
        if (requestCode == GROUP_DELETE_CONFIRMATION) {
            // The checkbox state is stored under the preference key "GROUP_DELETE_CONFIRMATION".
            settings.preferences.edit().putBoolean("GROUP_DELETE_CONFIRMATION", checked).apply();
        }
    }

    @Override
    public void onPositive(int requestCode) {
        if (requestCode == GROUP_DELETE_CONFIRMATION) {
            // The pending chat is cleared once the dialog is answered. After that, leaving the
            // screen no longer skips it when committing deletions.
            this.chatListAdapter.queueRemoval(pendingDeleteChat);
            pendingDeleteChat = null;
        }
    }

    @Override
    public void onNegative(int requestCode) {
        if (requestCode == GROUP_DELETE_CONFIRMATION) {
            this.chatListAdapter.cancelRemoval(pendingDeleteChat);
            pendingDeleteChat = null;
        }
    }

    @Override
    public void onRemovalCanceled(ChatListItem item) {
        this.chatListAdapter.cancelRemoval(item);
    }

    @Override
    public void showFeedbackDialog() {
        if (isResumed()) {
            FragmentDialogsKt.showDialog(this.getFragmentManager(), FeedbackDialog.newInstance(getContext()), "feedback_dialog");
        }
    }

    @Override
    public void showOptInDialog() {
        if (isResumed() && this.getFragmentManager() != null) {
            this.feedbackHelper.showDialog(this.getFragmentManager());
        }
    }

    @Override
    public void showTimeZoneDialog() {
        if (isResumed()) {
            TimeZoneDialogFragment fragment = TimeZoneDialogFragment.newInstance(getContext());
            fragment.listener2 = this;
            FragmentDialogsKt.showDialog(this.getFragmentManager(), fragment, "time_zone_dialog");
            Analytics.trackPageView("dialog.timezone");
        }
    }

    @Override
    public void onChatsChanged() {
        this.chatListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStateChanged() {
        // Pending push work resumes only when logged in with a stored phone, or in read-only mode.
        if (settings.isLoggedIn() && (settings.preferences.getString("PHONE", null) != null
                || settings.isReadOnlyMode())) {
            phoneSyncManager.resumePending();
        } else if (settings.isLoggedIn()) {
            Logger2.error(TAG, "Config OK but no phone");
        }

        Logger2.debug2(TAG, "Messenger Setting configured in initialize(): " + settings.isLoggedIn());
        // Initialize fragment once we have valid application configuration

        if (settings.isLoggedIn() && hasContactsPermission(!permissionDenied)) {
            permissionDeniedView.setVisibility(View.INVISIBLE);
            if (permissionDenied) {
                onContactsPermissionGranted();
            }
        }

        // The account snackbar needs three things: registration was not just launched, the account
        // is read-only, and a view exists to anchor it.
        if (!showRegistrationIfNeeded() && settings.isReadOnlyMode() && getView() != null) {
            accountSnackbar = Snackbar.make(coordinatorLayout, R.string.msg_chatlist_error_account_disabled,
                    Snackbar.LENGTH_INDEFINITE);
            accountSnackbar.setAction(R.string.msg_chatlist_verify_account, this::onVerifyAccountClick);
            MessengerUtils.styleSnackbar(accountSnackbar, getActivity());
        }
        Handler trackingHandler = new Handler();
        // The page view is tracked after a 20 ms delay.
        trackingHandler.postDelayed(ChatListFragment::trackConversations, 20);
    }

    private static void trackConversations() {
        Analytics.trackPageView("conversations");
    }

    private void onContactsPermissionGranted() {
        Logger2.debug2(TAG, "Permission granted!");
        settings.setContactsSyncRequired(true);
        if (serviceBound) {
            chatListPresenter.syncHistory();
        }
        // After the permission is granted, the list reloads from page 1.
        chatListPresenter.loadPage(1);
        ContactsObserver.register(getContext());
    }

    /**
     * Shows registration activity if needed.
     *
     * @return true, if activity has been shown, false otherwise
     */
    private boolean showRegistrationIfNeeded() {
        // This is suppressed after the user cancels registration (see onActivityResult) and while
        // the activity is finishing. Explicit user actions clear registrationDismissed so that it
        // shows again.
        if (settings.isReadOnlyMode() && !registrationDismissed && !getActivity().isFinishing()) {
            // Show registration if we need to verify account

            Intent intent = LibRegistrationActivity.createForcedPhoneUpdateIntent(registrationActivityClass, getContext());
            startActivityForResult(intent, REQUEST_MOBILE_NUMBER_UPDATE);
            return true;
        }
        return false;
    }

    private void onVerifyAccountClick(View v) {
        registrationDismissed = false;
        showRegistrationIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.eventBus.register(this);

        Logger2.debug2(TAG, "In onResume(), will try to init now");
        if (callbacks != null) {
            callbacks.register(this);
        }
        // Resume new chats syncing
        chatListPresenter.start();
        connectionTracker.attachView(connectionStateView);
        connectionTracker.onResume();
        chatListLoader.dispatchTo(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for request code 441 finishes the host activity, if it is still
        // attached.
        if (requestCode == 441) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
        } else if (requestCode == REQUEST_MOBILE_NUMBER_UPDATE) {

            // A cancelled phone update marks registration as dismissed. Only explicit user actions
            // reset it.
            if (resultCode == Activity.RESULT_CANCELED) {
                registrationDismissed = true;
                return;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean hasContactsPermission(boolean request) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            requestContactsPermission(new String[]{Manifest.permission.READ_CONTACTS});
        }
        return false;
    }

    private void requestContactsPermission(String[] permissions) {
        if (this.getParentFragment() != null) {
            // Request code 42 must match the check in onRequestPermissionsResult.
            this.getParentFragment().requestPermissions(permissions, 42);
        } else {
            requestPermissions(permissions,
                    42);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults can be empty when the request is interrupted. Only the first entry is read
        // because only READ_CONTACTS is ever requested with code 42.
        if (requestCode == 42 && grantResults.length > 0) {
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {
                onContactsPermissionGranted();
            } else if (result == PackageManager.PERMISSION_DENIED) {

                Logger2.debug2(TAG, "Permission denied!");
                permissionDenied = true;
                permissionDeniedView.setVisibility(View.VISIBLE);

                // When a rationale may be shown, the user can still be asked again. Otherwise a
                // help text is added, and the grant button opens the app settings instead of
                // requesting.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    permissionDeniedView.messageView.setText(
                            R.string.msg_chatlist_message_contacts_permission_denied);
                    permissionDeniedView.imageView.setImageResource(R.drawable.ic_messenger_message_info);
                }else {
                    permissionDeniedView.messageView.setText(String.format("%s\n\n%s",
                            permissionDeniedView.getResources()
                                    .getString(R.string.msg_chatlist_message_contacts_permission_denied),
                            permissionDeniedView.getResources()
                                    .getString(R.string.msg_chatlist_message_help_contacts_permission_denied)));
                    permissionDeniedView.imageView.setImageResource(R.drawable.ic_messenger_message_error);
                }
                permissionDeniedView.setGrantPermissionButtonOnClickListener(this::onGrantPermissionClick);
            }
        }
    }

    /**
     * Listener to update contacts loading view once the contacts have been loaded.
     */
    @Override
    public void onLoadCompleted() {
        // This reacts only when the loading view is showing its message, which is the state set by
        // showLoadingState (true). onLoadStarted shows the view with the message off (false).
        if ((loadingView.getVisibility() == View.VISIBLE && loadingView.loadingMessageView.getVisibility() == View
                .VISIBLE)) {
            loadingView.setVisibility(View.INVISIBLE);
            greetingView.setVisibility(View.VISIBLE);
            // Display menu
            newChatMenu.showMenu(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        chatListPresenter.syncHistory();
        ChatListPresenter.triggerSync(boundService);

        // If we don't have current user profile, get it
        final String phoneNumber = settings.getLabel();
        if (phoneNumber != null) {
            final Profile profile = this.profileRepository.findProfile(phoneNumber);
            // A profile is synced when none is stored or the stored one has no phone.
            if (profile == null || profile.getPhone() == null) {
                chatListPresenter.syncProfile(phoneNumber);
            } else {
                Logger2.debug2(TAG, "Current user profile already exists");
            }
        }
    }

    // Chat adapter callbacks

    /**
     * Method that is invoked, when user clicks on chat item. This method starts new activity that will display the
     * messages in chat.
     *
     * @param item clicked item
     */
    @Override
    public void onItemClick(ChatListItem item) {
        Logger2.debug2(TAG, "Item clicked: " + item);
        Intent intent = ChatActivity.viewChatIntent(getContext(),
                item.chat.getId());
        startActivity(intent);

        Analytics.trackEventWithAttributes("event", "conversation", "label",
                item.chat.getType().equals("GROUP") ? "group" : "single");
    }

    /**
     * EventBus subscriber that reacts on the event to show create conversation view.
     *
     * @param chatTypeHolder type of chat action
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ChatTypeHolder chatTypeHolder) {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, NewConversationActivity.class);

            switch (chatTypeHolder.chatType) {
                case USER:
                    intent.setAction("com.meltarix.portal.mobilemessenger.NEW_CHAT");
                    break;
                case GROUP:
                    intent.setAction("com.meltarix.portal.mobilemessenger.NEW_GROUP");
                    break;
                default:
                    // Only USER and GROUP are handled; any other chat type throws.
                    throw new IllegalArgumentException("Unknown chat type to handle: " + chatTypeHolder.chatType);
            }
            startActivity(intent);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BooleanHolder registrationHolder) {
        // Registration is triggered by this event only while a CallbackRegistrar is attached and
        // the event value is true.
        if (callbacks != null && registrationHolder.value) {
            showRegistrationIfNeeded();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(BooleanPair connectionTuple) {
        final View fragmentView = this.getView();

        // When first is true and second is false, one indefinite snackbar is shown; the null check
        // prevents duplicates. When first is false, the snackbar is dismissed and cleared so it
        // can be shown again later. When both are true, nothing changes.
        if (connectionTuple.first && !connectionTuple.second) {
            if (fragmentView != null && tokenSnackbar == null) {
                tokenSnackbar = Snackbar.make(
                        fragmentView, getString(R.string.msg_chatlist_error_token_refresh_failed),
                        Snackbar.LENGTH_INDEFINITE);
                MessengerUtils.styleSnackbar(tokenSnackbar, getActivity());
            }
        } else if (!connectionTuple.first) {
            if (tokenSnackbar != null) {
                tokenSnackbar.dismiss();
            }
            tokenSnackbar = null;
        }
    }
    @Override
    public boolean isChecked() {
        // Returns true when the open menu was closed, meaning the event was consumed.
        if (newChatMenu != null && newChatMenu.isOpened()) {
            newChatMenu.close(true);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        ChatListAdapter adapter = this.chatListAdapter;
        for (int i = 0; i < adapter.pendingRemovals.size(); i++) {
            adapter.pendingRemovals.valueAt(i).commit();
        }
        adapter.pendingRemovals.clear();
        // commit deletions that are pending
        ChatListAdapter pendingAdapter = this.chatListAdapter;
        List<ChatListItem> pendingItems = new ArrayList<>();
        for (ChatListItem item : pendingAdapter.items) {
            if (pendingAdapter.pendingRemovalIds.contains(item.chat.getId())) {
                pendingItems.add(item);
            }
        }
        // The chat waiting in the group confirmation dialog is skipped, so leaving the screen does
        // not delete a chat the user has not confirmed yet.
        for (ChatListItem item : pendingItems) {
            // make sure this chat isn't deleted
            if (pendingDeleteChat != null && pendingDeleteChat.chat.getId() == item.chat.getId()) {
                continue;
            }
            this.chatListPresenter.deleteChat(item);
        }
        // Ids are cleared after their chats are handed to the presenter, so the same chats are not
        // deleted a second time.
        this.chatListAdapter.pendingRemovalIds.clear();

        ChatListPresenter presenter = this.chatListPresenter;
        presenter.eventBus.unregister(presenter);
        presenter.picassoProvider.get().unbind();
        connectionTracker.onPause();
        connectionTracker.detachView(false);
        connectionStateView.cancelAnimation();
        this.eventBus.unregister(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (chatList != null) {
            // The layout manager's state is saved under STATE_LIST.
            outState.putParcelable(STATE_LIST, chatList.getLayoutManager().onSaveInstanceState());
        }
        // -1 is the "nothing pending" value that the restore code and onRemovalRequested test
        // against, so it must never be a real chat id.
        outState.putLong(STATE_GROUP_DELETION,pendingDeleteChat != null ? pendingDeleteChat.chat.getId() : -1);
        outState.putBoolean(STATE_REGISTRATION_DISMISSED, registrationDismissed);
    }

    /**
     * Releases the list updates, subscriptions and scroll listeners.
     */
    @Override
    public void onDestroyView() {
        // This releases what was set up when the view was built. The loader and emoji load are
        // cancelled, and the observer added in onCreateView is unregistered.
        this.chatListLoader.cancel();
        if (emojiSubscription != null) {
            emojiSubscription.unsubscribe();
        }

        this.chatListAdapter.unregisterAdapterDataObserver(scrollObserver);
        RecyclerView list = this.chatList;
        if (list != null) {
            list.clearOnScrollListeners();
        }

        this.chatListPresenter.detachView(false);
        super.onDestroyView();
    }

    private void onGrantPermissionClick(View v) {
        // This mirrors the branch in onRequestPermissionsResult. Request again while the system
        // still allows a prompt; otherwise send the user to the app settings.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            requestContactsPermission(new String[]{Manifest.permission.READ_CONTACTS});
        } else {
            MessengerUtils.openAppSettings(this);
        }
    }

    static final class ScrollToTopObserver extends RecyclerView.AdapterDataObserver {
        /**
         * The observer holds the RecyclerView only weakly, so it does not keep the view alive
         * after the view is gone.
         */
        private final WeakReference<RecyclerView> recyclerRef;

        ScrollToTopObserver(RecyclerView recycler) {
            recyclerRef = new WeakReference<>(recycler);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            scrollToTop(positionStart);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            scrollToTop(toPosition);
        }

        private void scrollToTop(int toPosition) {
            // Only inserts or moves landing at position 0 can scroll the list.
            if (toPosition == 0) {
                final RecyclerView recyclerView = recyclerRef.get();
                if (recyclerView != null) {
                    final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // only force-scroll to the top if new item is visible!
                    if (lm.findFirstVisibleItemPosition() == 0) {
                        lm.scrollToPosition(0);
                    }
                }
            }
        }
    }
}
