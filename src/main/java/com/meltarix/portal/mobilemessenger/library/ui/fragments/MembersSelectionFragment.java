/*
 * Lets the user choose contacts, either to start a new group or to add members to an existing one,
 * building on ContactsSelectionFragment's list and recipient chips. newInstance gives new-group
 * mode with nothing filtered out; newInstanceWithFilter gives add-members mode, and
 * getExcludedRecipients hides the given JIDs from the list. Tapping start hides the button, shows
 * a progress bar and posts a RecipientList on the event bus, while both invite rows open
 * ContactsInvitationActivity. onDataChanged switches between a list footer and a separate empty
 * view, depending on whether the adapter has any contacts.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.model.RecipientList;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.activities.ContactsInvitationActivity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class MembersSelectionFragment extends ContactsSelectionFragment implements View.OnClickListener {
    /**
     * Assigned in the static initializer.
     */
    public static final String TAG;
    public static MembersSelectionFragment newInstance() {
        MembersSelectionFragment fragment = new MembersSelectionFragment();

        Bundle args = new Bundle();
        // New-group mode filters out no one and sets new_group_invite to true.
        args.putStringArrayList("jids_to_filter_out", new ArrayList<>(0));
        args.putBoolean("new_group_invite", true);
        fragment.setArguments(args);

        return fragment;
    }

    public static MembersSelectionFragment newInstanceWithFilter(List<String> filteredJids) {
        MembersSelectionFragment fragment = new MembersSelectionFragment();

        Bundle args = new Bundle();
        // The given JIDs are copied into a new ArrayList for the bundle; new_group_invite is
        // false, which selects add-members mode.
        args.putStringArrayList("jids_to_filter_out", new ArrayList<>(filteredJids));
        args.putBoolean("new_group_invite", false);
        fragment.setArguments(args);

        return fragment;
    }

    private static final String FILTERED_JIDS = "jids_to_filter_out";
    private static final String NEW_GROUP_INVITE = "new_group_invite";
    @Inject
    public org.greenrobot.eventbus.EventBus eventBus;
    @Inject
    public UserPreferences contactRepository;
    private View footerView;
    public Button startGroupButton;
    public ProgressBar progressBar;
    private List<String> filteredJids;
    private boolean newGroupInvite;
    private View emptyView2;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        // With no arguments, filteredJids stays null and newGroupInvite stays false.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(FILTERED_JIDS)) {
                this.filteredJids = args.getStringArrayList(FILTERED_JIDS);
            } else {
                this.filteredJids = new ArrayList<>(0);
            }
            if (args.containsKey(NEW_GROUP_INVITE)) {
                this.newGroupInvite = args.getBoolean(NEW_GROUP_INVITE, false);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is inflated without being attached; onDataChanged adds it to the list only
        // while there are contacts.
        this.footerView = inflater.inflate(AppResources.Layout2.view_invite_contacts_footer, this.contactList, false);
        return inflater.inflate(AppResources.Layout2.fragment_room_members_selection, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MessengerUtils.setToolbarElevation(this, 0f);
        this.emptyView2 = view.findViewById(AppResources.Id.invite_contacts_empty_view);
        // The divider is hidden only in the empty view's copy of the invite row; the footer's copy
        // keeps it.
        View divider = this.emptyView2.findViewById(AppResources.Id.divider);
        divider.setVisibility(View.GONE);
        // Both invite rows share this fragment's onClick, which tells them apart by the
        // invite_contact id.
        this.bindInviteContact(this.emptyView2);
        this.bindInviteContact(this.footerView);
        this.startGroupButton = (Button) view.findViewById(AppResources.Id.btn_start_group);
        this.startGroupButton.setOnClickListener(this);
        // In add-members mode the button is relabeled, and updateStartButtonEnabled controls it.
        if (!this.newGroupInvite){
            this.startGroupButton.setText(AppResources.StringRes.msg_roomsettings_add_members);
        }


        // The start button's state is set here only on a first creation, not when state is being
        // restored.
        if (savedInstanceState == null) {
            this.updateStartButtonEnabled();
        }

        this.progressBar = (ProgressBar) view.findViewById(AppResources.Id.loading_groupchat);
    }

    @Override
    protected final View getFooterView() {
        return this.footerView;
    }

    private void bindInviteContact(final View view) {
        View inviteContactsLine = view.findViewById(AppResources.Id.invite_contact);
        inviteContactsLine.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == AppResources.Id.btn_start_group) {
            // The button is swapped for the progress bar before the post, so it cannot be tapped
            // twice while the request is pending.
            this.startGroupButton.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            // Posts null instead of a list when there is no recipients container.
            this.eventBus.post(new RecipientList(recipientsContainer != null ? recipientsContainer.getRecipients() : null));
        } else if (id == AppResources.Id.invite_contact) {
            this.startActivity(ContactsInvitationActivity.newIntent(this.getActivity(), false));
        }
    }


    @Override
    public final void onDataChanged() {
        super.onDataChanged();

        if (this.contactsAdapter.getCount() > 0) {
            // The footer count check stops a second copy of the footer from being added on
            // repeated data changes.
            if (this.contactList.getFooterViewsCount() == 0) {
                this.contactList.addFooterView(footerView);
            }
            this.emptyView2.setVisibility(View.INVISIBLE);
        } else {
            // With no contacts, the footer is removed and the empty view, which has its own invite
            // row, takes its place.
            this.contactList.removeFooterView(footerView);
            this.emptyView2.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Only new-group mode sets a title here.
        if (this.newGroupInvite) {
            MessengerUtils.setFragmentTitleRes(this, AppResources.StringRes.msg_newroom_invite);
        }
    }

    @Override
    public final void onRecipientAdded(final RecipientChipView.Recipient contact) {
        super.onRecipientAdded(contact);
        // Each added or removed chip re-checks whether the start button should be enabled.
        updateStartButtonEnabled();
    }

    @Override
    public final void onRecipientRemoved(final RecipientChipView.Recipient contact) {
        super.onRecipientRemoved(contact);
        updateStartButtonEnabled();
    }

    @Override
    protected final List<String> getExcludedRecipients() {
        return this.filteredJids;
    }

    @Override
    protected final int getAdapterMode() {
        return 2;
    }

    @Override
    protected final int getLoadingMode() {
        return 1;
    }

    /**
     * Never touches the button in new-group mode; in add-members mode it is enabled only while at
     * least one recipient is chosen, so 0 disables it and 1 enables it.
     */
    private void updateStartButtonEnabled() {
        if (this.newGroupInvite) {
            return;
        }
        this.startGroupButton.setEnabled(this.recipientsContainer.getRecipients().size() > 0);
    }

    @Override
    public final void onDestroyView() {
        // Puts back the app bar elevation that onViewCreated set to 0, using the default dimension
        // converted to pixels.
        MessengerUtils.setToolbarElevation(this, (float) getResources().getDimensionPixelSize(AppResources.Dimen.default_appbar_elevation));
        super.onDestroyView();
    }

    @Override
    protected final boolean showsRecipientsView() {
        return true;
    }

    static {
        TAG = "ah";
    }

}
