/*
 * Shared contact picker made of a ListView fed by a cursor loader, a search field in the options
 * menu that restarts the loader, and an optional row of recipient chips. Subclass hooks choose the
 * loader used in createCursorLoader() and whether tapping a row makes a chip. Selection lives in
 * two places, the adapter's marks and the chips, and onItemClick, the chip callbacks and state
 * restore keep them in step. The filter, the chips and the list scroll state go into the saved
 * Bundle. The scroll state is applied on the first data change after recreation.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.k9ui.chips.RecipientChipView;
import com.meltarix.portal.k9ui.chips.RecipientsContainer;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.EmojiLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.model.MediaAttachment;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactListAdapter;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Base for contact pickers. Subclasses decide whether chips are shown, the adapter mode, the
 * loading mode (0, 1 or 2) and which recipients to exclude. The filter, selected chips and list
 * state are saved in onSaveInstanceState() and restored on recreation.
 */
public abstract class ContactsSelectionFragment extends CursorLoaderFragment implements AdapterView.OnItemClickListener, RecipientsContainer.RecipientListener {

    /**
     * Current search text; empty selects the unfiltered loader. It is restored in onCreate(),
     * replaced by the query listener and cleared when a row is picked.
     */
    protected String filter = "";

    ListView contactList;
    View emptyView;
    ContactListAdapter contactsAdapter;
    RecipientsContainer recipientsContainer;

    private View recipientsContainerLayout;
    private View recipientsDivider;

    SearchView searchView;
    MenuItem searchMenuItem;
    TextView searchTextView;
    /**
     * True from expanding the restored search item until applySearchQuery() runs; while set, text
     * changes neither replace filter nor restart the loader.
     */
    boolean ignoreQueryChange;
    /**
     * Held from onCreate() until the first onDataChanged(), then dropped so later reloads keep
     * their own scroll position.
     */
    private Parcelable savedListState;
    /**
     * Emoji detector load started in onViewCreated() and unsubscribed in onPause().
     */
    private Subscription emojiSubscription;

    @Inject public AvatarLoader photoLoader;
    @Inject public UserDataStore contactsRepository;
    @Inject public SyncManager syncService;
    /**
     * Builds the cursor loader for each loading mode, and in onItemClick() resolves the
     * personalized name shown on a chip.
     */
    @Inject public ChatRepository<androidx.loader.content.CursorLoader, Cursor> contactsLoaderFactory;
    @Inject public UserPreferences settings;
    @Inject public DisplayNameResolver contactNameResolver;
    @Inject public Provider<EmojiDetector> emojifierProvider;
    /**
     * Used only in createContact() to decide whether the search text is a phone number.
     */
    @Inject public PhoneNumberFormatter contactExistenceChecker;

    // creation: injects the dependencies and restores the saved filter and list state
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);

        if (savedInstanceState != null) {
            // Reads back the values written in onSaveInstanceState(); the saved chips are read
            // later, in onViewCreated().
            filter = savedInstanceState.getString("contactsFilter");
            savedListState = savedInstanceState.getParcelable("contactsList");
        }

        // Without this, onCreateOptionsMenu() is not called and the search item never exists.
        setHasOptionsMenu(true);
    }

    // options menu: sets up the search view and tints the menu items
    @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_contacts_selection, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        // The inner text field is looked up by id; if it is missing, only the styling is skipped.
        searchTextView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            ((LinearLayout.LayoutParams) searchTextView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            searchTextView.setTextColor(MessengerUtils.getThemeColor(getContext(), R.attr.navigationBarTitleColor));
            searchTextView.setHintTextColor(MessengerUtils.getThemeColor(getContext(), R.attr.navigationBarSubTitleColor));
        }
        searchView.setQueryHint(searchMenuItem.getTitle());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // query text changed: reloads the contacts with the new filter
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Repeats of the current filter and changes made during restore are ignored.
                // 1000304 must match the loader id used in CursorLoaderFragment.onResume().
                if (!query.equals(filter) && !ignoreQueryChange) {
                    filter = query;
                    // The empty view is updated to name the new filter before the reload finishes.
                    showEmptySearchText(emptyView);
                    androidx.loader.app.LoaderManager.getInstance(ContactsSelectionFragment.this).restartLoader(1000304, null, ContactsSelectionFragment.this);
                }
                return true;
            }
        });

        // When a filter was restored, the search item is reopened with the guard set, so any text
        // change caused by expanding it neither clears filter nor reloads.
        if (!TextUtils.isEmpty(filter)) {
            ignoreQueryChange = true;
            searchMenuItem.expandActionView();
            // reapplies the saved filter after the search view has been expanded
            searchView.post(this::applySearchQuery);
        }

        final Context context = getContext();
        if (context != null) {
            // Every menu item, not only search, gets the navigation bar tint; this step is skipped
            // when there is no context.
            int tintColor = MessengerUtils.getThemeResourceId(context, R.attr.navigationBarTintColor);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                DrawableUtils.tintMenuItem(context, item, tintColor);
            }
        }
    }

    // inflates the contacts selection layout
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contacts_selection, container, false);
    }

    // view created: sets up the recipients view and the contact list
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        recipientsContainer = (RecipientsContainer) view.findViewById(R.id.recipients_view);
        recipientsContainerLayout = view.findViewById(R.id.recipients_container);
        recipientsDivider = view.findViewById(R.id.recipients_container_divider);

        // With chips shown, this fragment listens for chip changes and a tap on the chip area
        // opens the search field; otherwise the area is hidden if the layout has it.
        if (showsRecipientsView()) {
            setRecipientsVisibility(View.VISIBLE);
            recipientsContainer.listeners.add(this);
            recipientsContainer.setOnClickListener(this::onRecipientsContainerClick);
        } else if (recipientsContainer != null) {
            setRecipientsVisibility(View.GONE);
        }

        contactList = (ListView) view.findViewById(R.id.contact_list_view);
        contactsAdapter = new ContactListAdapter(getActivity(), getAdapterMode(), photoLoader, contactsRepository, contactNameResolver);
        contactList.setOnItemClickListener(this);
        // The detector arrives asynchronously and reaches the adapter through onEmojifyResult().
        emojiSubscription = EmojiLoader.load(emojifierProvider, this::onEmojifyResult, null);
        View footerView = getFooterView();
        // The footer from getFooterView(), none by default, is added before the adapter is set.
        if (footerView != null) {
            contactList.addFooterView(footerView);
        }
        contactList.setAdapter(contactsAdapter);

        // Saved chips come back as adapter marks: a recipient with a jid is marked by jid with
        // true, and one without a jid by phone number with false.
        if (savedInstanceState != null) {
            List<RecipientChipView.Recipient> selected = savedInstanceState.getParcelableArrayList("selectedRecipients");
            if (selected != null) {
                for (RecipientChipView.Recipient recipient : selected) {
                    boolean isContactSelected = recipient.jid != null;
                    if (isContactSelected) {
                        contactsAdapter.toggleSelection(recipient.jid, true);
                    } else {
                        contactsAdapter.toggleSelection(recipient.phoneNumber, false);
                    }
                }
            }
        }

        emptyView = view.findViewById(android.R.id.empty);
        contactList.setEmptyView(emptyView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows can be picked only when the subclass shows chips and the layout has a chip
        // container.
        if (!showsRecipientsView() || recipientsContainer == null) {
            return;
        }

        // With no identifier, recipient stays null: tapping an unselected row then only marks it,
        // and tapping a selected one does nothing.
        Cursor cursor = getCursorAt(position);
        String identifier = MessengerUtils.getContactIdentifier(cursor);
        RecipientChipView.Recipient recipient = null;
        if (identifier != null) {
            String displayName = contactNameResolver.getName(identifier, null);
            String personalizedName = contactsLoaderFactory.resolveName(identifier);
            recipient = new RecipientChipView.Recipient(displayName, personalizedName, cursor.getString(cursor.getColumnIndex("JID")),
                    cursor.getString(cursor.getColumnIndex("PHONE_NUMBER")));
        }
        // A selected row removes its chip, and its mark is not changed here but by
        // onRecipientRemoved() when that callback fires. An unselected row adds a chip and gets
        // marked. The search is then cleared; if filter was non-empty, the text listener sees the
        // change and restarts the loader.
        if (contactsAdapter.isSelected(cursor)) {
            if (recipient != null) {
                recipientsContainer.removeRecipient(recipient);
            }
        } else {
            if (recipient != null) {
                recipientsContainer.addRecipient(recipient);
            }
            contactsAdapter.toggleCursorSelection(cursor);
            searchView.setQuery("", false);
            filter = "";
        }
    }

    private void onRecipientsContainerClick(View v) {

        searchMenuItem.expandActionView();
    }

    /**
     * Uses the outer chip layout when present, else the chip view itself; the divider follows when
     * it exists.
     */
    private void setRecipientsVisibility(int state) {

        if (recipientsContainerLayout != null) {
            recipientsContainerLayout.setVisibility(state);
        } else {
            recipientsContainer.setVisibility(state);
        }
        if (recipientsDivider != null) {
            recipientsDivider.setVisibility(state);
        }
    }

    private void onEmojifyResult(EmojiDetector emojiDetector) {

        contactsAdapter.setEmojiDetector(emojiDetector);
    }

    /**
     * Returns the adapter item at a list position as a Cursor; onItemClick() reads the tapped row
     * through it.
     */
    protected final Cursor getCursorAt(int position) {

        return (Cursor) contactList.getItemAtPosition(position);
    }

    /**
     * Subclass hook; the default null adds no footer.
     */
    protected View getFooterView() {

        return null;
    }

    // stops the emoji loading
    @Override
    public final void onPause() {

        super.onPause();

        if (emojiSubscription != null) {
            emojiSubscription.unsubscribe();
        }
    }

    // saves the selected recipients, the filter and the list state
    @Override public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Chips are saved only when shown; the filter and scroll state are always saved and read
        // back in onCreate().
        if (showsRecipientsView() && recipientsContainer != null) {
            List<RecipientChipView.Recipient> recipients = recipientsContainer.getRecipients();
            outState.putParcelableArrayList("selectedRecipients", new ArrayList<>(recipients));
        }
        outState.putString("contactsFilter", filter);
        outState.putParcelable("contactsList", contactList.onSaveInstanceState());
    }

    // options item selected: handles the add contact action
    @Override public final boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only the add contact item is handled; other items return false so other handlers can
        // take them.
        if (item.getItemId() == R.id.action_add_contact) {
            handled = createContact();
        }

        return handled;
    }

    private boolean createContact() {

        Intent addContact = new Intent(Intent.ACTION_INSERT);

        // A search text that is a valid phone number prefills a mobile number, any other non-empty
        // text prefills the name, and empty text opens a blank form. For example, a typed name
        // fills only NAME.
        final String searchValue = searchTextView.getText().toString();
        final boolean isPhoneNumber = contactExistenceChecker.isValidPhoneNumber(getContext(), searchValue, null);
        if (isPhoneNumber) {
            addContact.putExtra(ContactsContract.Intents.Insert.PHONE, searchValue);
            addContact.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        } else if (!StringUtils.isEmpty(searchValue)) {
            addContact.putExtra(ContactsContract.Intents.Insert.NAME, searchValue);
        }

        // The raw contact MIME type with ACTION_INSERT asks the system for a new contact editor.
        addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        startActivity(addContact);
        return true;
    }

    @Override
    public final androidx.cursoradapter.widget.CursorAdapter getCursorAdapter() {

        return contactsAdapter;
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> createCursorLoader() {

        // Each loading mode has a filtered and an unfiltered loader, chosen by whether filter is
        // empty. Modes 0 and 1 pass the exclusions, the user's label and the phone. Mode 2 passes
        // only the phone, plus the filter when one is set. Any other mode throws.
        final String userLabel = settings.getLabel();
        final String phone = settings.getPhone();
        androidx.loader.content.Loader<Cursor> loader;
        switch (getLoadingMode()) {
            case 0:
                if (!TextUtils.isEmpty(filter)) {
                    loader = contactsLoaderFactory.findChatsByMembersAndTitle(getExcludedRecipients(), filter, userLabel, phone);
                } else {
                    loader = contactsLoaderFactory.findChatsByMembers(getExcludedRecipients(), userLabel, phone);
                }
                break;
            case 1:
                if (!TextUtils.isEmpty(filter)) {
                    loader = contactsLoaderFactory.loadChatsForMembersWithTitle(getExcludedRecipients(), filter, userLabel, phone);
                } else {
                    loader = contactsLoaderFactory.loadChatsForMembers(getExcludedRecipients(), userLabel, phone);
                }
                break;
            case 2:
                if (!TextUtils.isEmpty(filter)) {
                    loader = contactsLoaderFactory.findChatsByPair(filter, phone);
                } else {
                    loader = contactsLoaderFactory.findChatsByUser(phone);
                }
                break;
            default:
                throw new RuntimeException("Unexpected value <" + getLoadingMode() + "> " +
                        "returned by getContactsLoadingMode()!");
        }
        return loader;
    }

    /**
     * Called after each load. With chips shown, the chip layout and divider are hidden while the
     * list is empty: a count of 0 hides them and any positive count shows them.
     */
    @Override public void onDataChanged() {

        int count = contactsAdapter.getCount();
        if (showsRecipientsView()) {
            if (recipientsContainerLayout != null) {
                recipientsContainerLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }

            if (recipientsDivider != null) {
                recipientsDivider.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }
        // Applied once, after the first load that follows recreation, so the scroll position
        // follows the new cursor.
        if (savedListState != null) {
            contactList.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
    }

    @Override
    public final void onConnected() {

        super.onConnected();
        // The flag is cleared before the sync starts, so each time it is set one sync runs,
        // whether that sync succeeds or fails.
        if (settings.isContactsSyncRequired()) {
            settings.setContactsSyncRequired(false);
            // Subscribed on an IO thread; both outcomes are only logged.
            syncService.sync(true, true)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            ContactsSelectionFragment::logSyncSuccess,
                            ContactsSelectionFragment::logSyncFailure
                    );
        }
    }

    private static void logSyncSuccess() {

        Logger2.debug(ContactsSelectionFragment.class.getSimpleName(), "Contacts and history sync success");
    }

    private static void logSyncFailure(Throwable error) {

        Logger2.error(ContactsSelectionFragment.class.getSimpleName(), "Contacts and history sync failed", error);
    }

    /**
     * These hooks are read by onViewCreated(), onItemClick(), onSaveInstanceState(),
     * onDataChanged() and createCursorLoader(); getLoadingMode() must return 0, 1 or 2.
     */
    protected abstract boolean showsRecipientsView();

    protected abstract int getAdapterMode();

    protected abstract int getLoadingMode();

    protected abstract List<String> getExcludedRecipients();

    /**
     * Posted from onCreateOptionsMenu(). The text is set while the guard is still on, so this
     * setQuery is not handled as a user change, and only then is the guard cleared.
     */
    private void applySearchQuery() {

        searchView.setQuery(filter, false);
        ignoreQueryChange = false;
    }

    /**
     * The view must be a TextView when it is not null; its text names the current filter.
     */
    protected final void showEmptySearchText(View view) {

        if (view != null) {
            ((TextView) view).setText(getString(R.string.msg_contacts_search_empty, new Object[]{filter}));
        }
    }

    /**
     * Does nothing here; ContactsInvitationFragment overrides it to refresh its title.
     */
    @Override public void onRecipientAdded(RecipientChipView.Recipient recipient) {

    }

    /**
     * Builds a one-row cursor from the removed chip with the same column names that onItemClick()
     * reads, so toggleCursorSelection() can toggle that row's mark off. moveToFirst() is needed
     * because a new cursor starts before its first row.
     */
    @Override public void onRecipientRemoved(RecipientChipView.Recipient recipient) {

        MatrixCursor cursor = new MatrixCursor(new String[]{
                "NAME",
                "CONTACT_IMAGE_URI",
                "JID",
                "PHONE_NUMBER"
        });

        cursor.addRow(new String[]{
                recipient.name,
                recipient.image,
                recipient.jid,
                recipient.phoneNumber
        });
        cursor.moveToFirst();
        contactsAdapter.toggleCursorSelection(cursor);
    }

    /**
     * Wraps the contact identifier read from a loader row in a MediaAttachment.
     */
    protected static MediaAttachment createRecipient(Cursor data) {
        String identifier = MessengerUtils.getContactIdentifier(data);
        return new MediaAttachment(identifier);
    }
}
