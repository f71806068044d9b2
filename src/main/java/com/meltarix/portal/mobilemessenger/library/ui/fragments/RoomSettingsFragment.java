/*
 * Shows the settings screen for one group chat: a collapsing header with the room title and member
 * summary, the member list, and menu actions to rename, mute, leave, add or remove members. The
 * room name from the arguments selects the Chat in onCreate, onCreateView builds the header and
 * attaches the presenter, and onStart starts observing the chat. Once the bound connection reports
 * onConnected, any rename or invite queued while offline is sent; otherwise the title and members
 * are loaded. The presenter answers through the RoomSettingsView callbacks, which fill the header,
 * diff the list and set the owner state that gates the owner-only controls. Confirmation dialogs
 * come back through onDialogButtonClicked, keyed by request code 18 for leave and 19 for kick, and
 * member selection returns through onActivityResult with code 113.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.data.RoomMemberListItem;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MessageDialogListener;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.presenter.RoomSettingsPresenter;
import com.meltarix.portal.mobilemessenger.library.ui.activities.EditProfileActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.RoomMembersSelectionActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.RoomMemberAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.RoomMemberDiffCallback;
import com.meltarix.portal.mobilemessenger.library.ui.view.TitleSubtitleBehavior;
import com.meltarix.portal.mobilemessenger.library.view.RoomSettingsView;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MenuTinter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RoomSettingsFragment extends BoundFragment implements AppBarLayout.OnOffsetChangedListener,
        GroupNameListener,
        MessageDialogListener,
        RoomSettingsView {

    public static final String TAG = "aj";

    /**
     * Activity class started to show another member's profile, with the fragment type and its
     * arguments passed as extras.
     */
    @Inject
    @javax.inject.Named("profileActivityClass")
    public Class<? extends AppCompatActivity> activityClass;

    @Inject
    public ChatGateway dataGateway;

    @Inject
    public DisplayNameResolver displayNameFormatter;

    @Inject
    public ChatDisplayProvider nameResolver;

    @Inject
    public UserPreferences accountManager;

    @Inject
    public AvatarLoader contactProvider;

    @Inject
    public TimeSource sessionProvider;

    @Inject
    public RoomSettingsPresenter presenter;

    //Data fields
    List<String> memberJids = new ArrayList<>();

    /**
     * Room looked up by name in onCreate and replaced by setChat; several handlers read its name
     * and title without a null check.
     */
    Chat chat;
    /**
     * True between onConnected and onDetached; rename, leave, kick and invite are only sent to the
     * presenter while it is set.
     */
    boolean resumed;
    /**
     * Set true only when the first entry of a loaded member list is the own label, and restored
     * from saved state. Nothing in this class sets it back to false. It gates the edit menu item,
     * the add button, the kick action and the toolbar height.
     */
    boolean isOwner;
    TitleSubtitleBehavior titleBehavior;

    /**
     * Adapter whose members list is replaced in place by submitMembers so DiffUtil can animate the
     * change.
     */
    RoomMemberAdapter membersAdapter;
    private View toolbarContainer;

    TextView toolbarTitle;
    TextView toolbarSubtitle;
    TextView expandedTitle;
    TextView expandedSubtitle;
    View addMembersButton;
    private int addButtonSize;
    //Layout items
    RecyclerView membersList;
    View progressView;

    /**
     * Blocks a second profile screen from opening on a fast double tap. It is cleared again in
     * onStart, when this screen returns to view.
     */
    private boolean navigating;
    /**
     * New title confirmed while not connected; onConnected sends it and clears it.
     */
    private String pendingTitle;
    /**
     * Selected members to invite that arrived while not connected. It is kept across recreation
     * through the saved state and sent in one call by onConnected.
     */
    private List<String> pendingMembers = new ArrayList<>();
    /**
     * Tracks which pair of title views is visible; onOffsetChanged flips it only when the scroll
     * ratio crosses its thresholds.
     */
    private boolean titleCollapsed = false;

    /**
     * The room name travels in the arguments so the fragment can look the chat up again after the
     * system recreates it.
     */
    public static RoomSettingsFragment newInstance(String roomName) {
        RoomSettingsFragment fragment = new RoomSettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("room_name", roomName);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must come before the findChat call, because dataGateway is an injected field.
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
        String roomName = getArguments().getString("room_name");
        chat = dataGateway.findChat(roomName);
        addButtonSize = getResources().getDimensionPixelSize(R.dimen.room_settings_button_size_big);
        setHasOptionsMenu(true);
        // Only the pending invites are restored here; the saved title, subtitle and owner flag are
        // read in onCreateView, once the views exist.
        if (savedInstanceState != null) {
            // restore members to add
            ArrayList<String> restoredMembers = savedInstanceState.getStringArrayList("pending_members_to_add");
            if (restoredMembers != null) {
                pendingMembers.addAll(restoredMembers);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the views go away so it stops calling view methods on
        // released views.
        presenter.detachView(false);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Title and subtitle are saved from the toolbar views, so this relies on onCreateView
        // having run.
        super.onSaveInstanceState(outState);
        //Save added members
        outState.putStringArrayList("pending_members_to_add", new ArrayList<>(pendingMembers));

        //Save title
        outState.putString("roomTitle", toolbarTitle.getText().toString());
        outState.putString("rootSubtitle", toolbarSubtitle.getText().toString());
        outState.putBoolean("isUserOwner", isOwner);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        //Layout using the inflater
        final View view = inflater.inflate(R.layout.fragment_room_settings, container, false);

        //Setup header layout
        toolbarContainer = view.findViewById(R.id.room_settings_appbar);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.room_settings_toolbar);

        // The close icon is tinted with the theme's generalTintColor before it becomes the
        // navigation icon.
        Drawable closeIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        int color = MessengerUtils.getThemeColor(getContext(), R.attr.generalTintColor);
        toolbar.setNavigationIcon(DrawableUtils.tint(closeIcon, color));

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.room_settings_collapsing_toolbar);
        // Collapsing layout title is left empty, since the custom title views below show the name
        // instead.
        collapsingToolbarLayout.setTitle("");

        //Setup collapsible header titles
        toolbarTitle = (TextView) toolbar.findViewById(R.id.action_bar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.action_bar_subtitle);
        View expandedLayout = view.findViewById(R.id.expanded_title_layout);
        expandedTitle = expandedLayout.findViewById(R.id.action_bar_title);
        expandedSubtitle = expandedLayout.findViewById(R.id.action_bar_subtitle);

        // Restores the header text and owner flag right away, so the screen is not blank before
        // the presenter reloads them.
        if (savedInstanceState != null) {
            String savedTitle = savedInstanceState.getString("roomTitle");
            String savedSubTitle = savedInstanceState.getString("rootSubtitle");
            isOwner = savedInstanceState.getBoolean("isUserOwner", false);
            toolbarTitle.setText(savedTitle);
            toolbarSubtitle.setText(savedSubTitle);
            expandedTitle.setText(savedTitle);
            expandedSubtitle.setText(savedSubTitle);
        }

        CoordinatorLayout.LayoutParams behavior = (CoordinatorLayout.LayoutParams) expandedLayout.getLayoutParams();
        titleBehavior = (TitleSubtitleBehavior) behavior.getBehavior();
        // Owner headers use the large bottom margin to leave room for the add members button.
        int marginRes = isOwner ? R.dimen.room_settings_toolbar_margin_bottom_large : R.dimen.room_settings_toolbar_margin_bottom_small;
        titleBehavior.setStartMarginBottom(marginRes);

        //Track header collapse
        AppBarLayout appBar = (AppBarLayout) view.findViewById(R.id.room_settings_appbar);
        appBar.addOnOffsetChangedListener(this);

        //Setup add members button
        addMembersButton = view.findViewById(R.id.room_add_members);
        MessengerUtils.setClipToCircle(addMembersButton, addButtonSize);
        addMembersButton.setOnClickListener(this::onAddMembersClicked);
        // The button starts hidden until showMembers calls this with true after a load.
        updateAddMembersVisibility(false);

        membersList = view.findViewById(R.id.room_members_list);
        // The fragment itself is passed in as the listener for member taps and remove requests,
        // which reach onStringSelected and onTitlesUpdated.
        membersAdapter = new RoomMemberAdapter(getActivity(), LayoutInflater.from(getActivity()), contactProvider,
                accountManager.getLabel(),
                RoomSettingsFragment.this);

        membersList.setAdapter(membersAdapter);
        membersList.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressView = view.findViewById(android.R.id.progress);

        // Attached last, once every view field the callbacks touch has been assigned.
        presenter.attachView(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_room_settings, menu);
        MenuItem mute = menu.findItem(R.id.action_chat_mute);
        // Mute state depends on the current time from sessionProvider, so the icon is set each
        // time the menu is built.
        if (chat != null) {
            boolean isMuted =
                    chat.isMuted(sessionProvider.getTimeMillis());
            updateMuteItem(isMuted, mute);
        }
        MenuTinter.tintMenu(getActivity(), menu, MessengerUtils.getThemeColor(getContext(), R.attr.iconTintColor));
    }

    /**
     * Swaps icon and title to show the action the next tap will take: a muted chat offers unmute
     * with the mute icon, otherwise mute with the bell, then re-tints the item.
     */
    private void updateMuteItem(boolean isMuted, MenuItem mute) {
        if (isMuted) {
            mute.setIcon(R.drawable.ic_mute);
            mute.setTitle(R.string.msg_roomsettings_unmute_notifications);
        } else {
            mute.setIcon(R.drawable.ic_bell);
            mute.setTitle(R.string.msg_roomsettings_mute_notifications);
        }
        DrawableUtils.tintMenuItem(getActivity(), mute,
                MessengerUtils.getThemeResourceId(getActivity(), R.attr.iconTintColor));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem editMenu = menu.findItem(R.id.edit_title);
        // Renaming is offered only to the owner; showMembers calls invalidateOptionsMenu so this
        // runs again when ownership is learned.
        editMenu.setVisible(isOwner);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.edit_title) {
            // The editor fragment replaces the activity content with slide animations and goes on
            // the back stack, so back returns here.
            if (!getActivity().isFinishing()) {
                GroupNameFragment nameDialog = GroupNameFragment.newEditInstance(chat.getTitle(), this);
                getFragmentManager()
                        .beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                        .replace(android.R.id.content, nameDialog)
                        .addToBackStack(null)
                        .commit();
            }
            return true;
        } else if (itemId == R.id.action_leave_room) {
            // Owner and member get different leave warnings. The message receives the chat's
            // display name and the first member's name, or an empty string when no members have
            // loaded yet.
            int messageRes = isOwner ? R.string.msg_roomsettings_message_leave_room_owner : R.string.msg_roomsettings_message_leave_room_member;
            Bundle args = new Bundle();

            String chatName = nameResolver.getDisplayName(chat.getName());
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.msg_roomsettings_title_leave_room, messageRes,
                    R.string.msg_roomsettings_leave_leave_room,
                    R.string.msg_roomsettings_stay_leave_room, args,
                    new String[]{
                            chatName,
                            memberJids.isEmpty() ?
                                    "" :
                                    displayNameFormatter.getName(memberJids.get(0), null)
                    });
            dialog.setTitleArgs(new String[]{chatName});
            // Request code 18 marks the leave confirmation in onDialogButtonClicked.
            dialog.setTargetFragment(this, 18);
            dialog.show(getFragmentManager(), "leave_room_confirmation_dialog");
            return true;

        } else if (itemId == R.id.action_chat_mute) {
            // The presenter gets the state read before the tap, and the menu item is flipped at
            // once without waiting for a result.
            boolean isMuted = chat.isMuted(sessionProvider.getTimeMillis());
            presenter.setMuted(isMuted, chat);
            updateMuteItem(!isMuted, item);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void onAddMembersClicked(View v) {
        // The current member list goes to the picker, and its result comes back in
        // onActivityResult under request code 113.
        Intent intent = RoomMembersSelectionActivity.newIntent(getActivity(), memberJids);
        startActivityForResult(intent, 113);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // Ratio of how far the header has scrolled to its full range. For example, a range of 200
        // and an offset of -100 give 0.5.
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float verticalOffsetRatio = (float) Math.abs(verticalOffset) / totalScrollRange;

        //End scrolling, collapsed
        if (MessengerUtils.isScaleOne(verticalOffsetRatio) && titleCollapsed) {
            titleCollapsed = false;
            //Start scrolling
        } else if (verticalOffsetRatio < 1 && !titleCollapsed) {
            titleCollapsed = true;
        }

        toolbarTitle.setVisibility(titleCollapsed ? View.INVISIBLE : View.VISIBLE);
        toolbarSubtitle.setVisibility(titleCollapsed ? View.INVISIBLE : View.VISIBLE);
        expandedTitle.setVisibility(titleCollapsed ? View.VISIBLE : View.INVISIBLE);
        expandedSubtitle.setVisibility(titleCollapsed ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The height is recalculated first because ownership may have changed since the last call. The
     * button shows only when both the caller asks and the user is owner.
     */
    private void updateAddMembersVisibility(boolean show) {
        updateToolbarHeight();
        addMembersButton.setVisibility((show && isOwner) ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateToolbarHeight() {
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) toolbarContainer.getLayoutParams();
        // Large and small heights match the large and small title margins chosen for owners and
        // non-owners.
        layoutParams.height = getResources().getDimensionPixelSize(isOwner ? R.dimen.room_settings_toolbar_height_large : R.dimen.room_settings_toolbar_height_small);
        toolbarContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackPageView("groupoverview");
        navigating = false;
        navigating = false;
        //Localized fallback names used by the presenter
        presenter.roomName = getString(R.string.msg_roomsettings_unknown);
        presenter.ownDisplayName = getString(R.string.msg_roomsettings_me);

        presenter.observeChat(chat);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Queued work is flushed in place of a fresh load: a pending title is sent through
        // onTitleConfirmed, which now sees resumed as true, and otherwise the current name is
        // loaded.
        resumed = true;
        if (pendingTitle != null) {
            onTitleConfirmed(pendingTitle);
            pendingTitle = null;
        } else {
            presenter.loadRoomName(chat.getName());
        }

        // Invites go as a copy, because the list is cleared right after the call.
        if (!pendingMembers.isEmpty()) {
            //Pending member addition was waiting for connection, proceed
            presenter.inviteMembers(chat.getName(), new ArrayList<>(pendingMembers));
            pendingMembers.clear();

        } else {
            //Otherwise load the current members
            presenter.loadMembers(chat.getName());
        }

    }

    /**
     * Treats the first entry as the room owner. For example, members a, b, c with own label b give
     * a subtitle of the three-member plural, a dot, and the bold owner line built from a's display
     * name. The subtitle is parsed as HTML, so the name is HTML-encoded first.
     */
    @Override
    public void showMembers(List<String> members) {
        String resString = getActivity().getResources().getQuantityString(R.plurals.msg_roomsettings_room_members, members.size(), members.size());
        StringBuilder members2 = new StringBuilder().append(resString).append(" ∙ ");
        String ownerTitle;
        if (members.isEmpty()) {
            ownerTitle = "";
        } else if (members.get(0).equals(accountManager.getLabel())) {
            ownerTitle = "<b>" + getString(R.string.msg_roomsettings_owner_you) + "</b>";
        } else {
            String memberName = displayNameFormatter.getName(members.get(0), null);
            ownerTitle = "<b>" + getString(R.string.msg_roomsettings_owner_member,
                    memberName == null ? null : TextUtils.htmlEncode(memberName)) + "</b>";
        }
        String text = members2.append(ownerTitle).toString();
        Spanned htmlText = Html.fromHtml(text);
        toolbarSubtitle.setText(htmlText);
        expandedSubtitle.setText(htmlText);
        // Only a positive match changes state. When the own label is first, the flag, the large
        // header margin and the menu are all updated together.
        boolean selfIsOwner = !members.isEmpty() && accountManager.getLabel().equals(members.get(0));
        if (selfIsOwner) {
            isOwner = selfIsOwner;
            titleBehavior.setStartMarginBottom(R.dimen.room_settings_toolbar_margin_bottom_large);
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
        updateAddMembersVisibility(true);
        progressView.setVisibility(View.INVISIBLE);
        // Kept in the same order as received, so index 0 stays the owner for the leave dialog and
        // the member picker.
        memberJids.clear();
        memberJids.addAll(members);
    }

    @Override
    public void submitMembers(List<RoomMemberListItem> members) {
        RoomMemberAdapter membersAdapter = this.membersAdapter;
        // The diff is computed against the old contents before the adapter list is cleared, then
        // dispatched after the new items are in place; calculateDiff reads both lists at once, so
        // the old items must still be there at that moment.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RoomMemberDiffCallback(membersAdapter.members,
                members));
        membersAdapter.members.clear();
        membersAdapter.members.addAll(members);
        diffResult.dispatchUpdatesTo(membersAdapter);
    }

    @Override
    public void onRoomLeft() {
        // Tracked as owner or member leave from the flag at that moment, then the host activity is
        // closed if still attached.
        Analytics.trackEventWithAttributes("event", "group", "label", isOwner ? "ownerleft" : "memberleft");
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDialogDismissed(Bundle arguments, int requestCode) {

    }

    @Override
    public void showSnackbar(int messageResId) {
        // No view means the fragment is not on screen, and the message is dropped.
        if (getView() != null) {
            MessengerUtils.styleSnackbar(Snackbar.make(getView(), messageResId,
                    Snackbar.LENGTH_LONG), getActivity());
        }
    }

    @Override
    public void setChat(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void showRoomTitle(String title) {
        // An empty title falls back to the display name resolved from the chat name. Either way
        // the spinner is hidden.
        if (!TextUtils.isEmpty(title)) {
            toolbarTitle.setText(title);
            expandedTitle.setText(title);

        } else {
            String name = nameResolver.getDisplayName(chat.getName());
            toolbarTitle.setText(name);
            expandedTitle.setText(name);
        }
        progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        resumed = false;
    }


    @Override
    public void onTitleConfirmed(String newTitle) {
        // Empty or unchanged titles are ignored, and non-owners are ignored too. When not bound or
        // not resumed, the title waits in pendingTitle until onConnected. For example, renaming
        // "Team" to "Team A" offline stores "Team A", then sends it once connected.
        if (!TextUtils.isEmpty(newTitle)
                && !newTitle.equals(chat.getTitle())) {
            if (isOwner) {
                if (boundService != null && resumed) {
                    presenter.renameRoom(chat.getName(), newTitle);
                } else {
                    pendingTitle = newTitle;
                }
            }
        }
    }

    @Override
    public void onDialogButtonClicked(Bundle extras, int buttonReturnCode, int requestCode) {
        switch (requestCode) {
            case 18:
                // Leave and kick confirmations are acted on only while connected; a confirmation
                // tapped offline is dropped rather than queued.
                if (serviceBound && resumed) {
                    presenter.leaveRoom(chat.getName());
                }
                break;
            case 19:
                // The member id comes back from the bundle that onTitlesUpdated put into the kick
                // dialog.
                String memberJid = extras.getString("member_jid");
                if (serviceBound && resumed && isOwner) {
                    presenter.kickMember(chat.getName(), memberJid);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStringSelected(String jid) {
        // In read-only mode, member taps only show a snackbar and open no profile.
        if (accountManager.isReadOnlyMode()) {
            MessengerUtils.styleSnackbar(Snackbar.make(getView(), getResources().getString(R.string.msg_verifyphone_subheader), Snackbar.LENGTH_LONG), getActivity());
            return;
        }

        // Tapping your own entry opens profile editing; any other entry opens the injected profile
        // activity with fragment type 2 and arguments built for that member.
        if (accountManager.getLabel().equals(jid) && !navigating) {
            navigating = true;
            Intent editIntent = new Intent(getActivity(), EditProfileActivity.class);
            ActivityCompat.startActivity(getActivity(), editIntent, null);

        } else if (!navigating) {
            navigating = true;
            Bundle bundle = OtherUserProfileFragment.newArguments(jid);
            Intent intent = new Intent(getActivity(), activityClass);
            intent.putExtra("bFragmentType", 2);
            intent.putExtra("bFragmentExtras", bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onTitlesUpdated(String contact, String title) {
        // Starts the kick confirmation: the member id rides in the dialog arguments, the display
        // title fills both title and message, and request code 19 routes the answer to the kick
        // case.
        Bundle bundle = new Bundle();
        bundle.putString("member_jid", contact);

        MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.msg_roomsettings_title_kick_member, R.string.msg_roomsettings_message_kick_member,
                R.string.msg_roomsettings_confirm_kick_member, android.R.string.cancel, bundle, new String[]{title});
        dialog.setTitleArgs(new String[]{title});
        dialog.setTargetFragment(this, 19);
        dialog.show(getFragmentManager(), "kick_member_confirmation_dialog");
    }

    @Override
    public void onTitleEdited(String newTitle) {
        // Edited titles from the name dialog are passed to presenter.addContact.
        presenter.addContact(newTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the member picker is handled. Recipients with an empty jid
        // are skipped, and the rest are invited now when connected or added to pendingMembers for
        // onConnected.
        if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
            List<RecipientChipView.Recipient> selectedContacts = data.getParcelableArrayListExtra("selected_contacts");
            List<String> selectedAddresses = new ArrayList<>();
            for (RecipientChipView.Recipient selectedContact : selectedContacts) {
                if (!TextUtils.isEmpty(selectedContact.jid)) {
                    selectedAddresses.add(selectedContact.jid);
                }
            }
            if (serviceBound && resumed) {
                presenter.inviteMembers(chat.getName(), selectedAddresses);
            } else {
                //Store pending members to re-use later
                pendingMembers.addAll(selectedAddresses);
            }
            // The add event is tracked whether the invite was sent now or queued.
            Analytics.trackEventWithAttributes("event", "group", "label", "added");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
