package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.emojify.EmojiTextView;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.ui.view.UserImageView;

import java.util.HashSet;
import java.util.Set;

/**
 * CursorAdapter for contact list
 */

public final class ContactListAdapter extends androidx.cursoradapter.widget.CursorAdapter implements SectionIndexer {

    /**
     * Simple view holder pattern class used to hold the view and subviews for a row inside the
     * contact list view
     */
    static final class ContactViewHolder {
        final View rootView;
        final TextView nameView;
        final EmojiTextView statusView;
        final ImageView trustedIcon;
        final CheckBox checkBox;
        final UserImageView avatar;

        ContactViewHolder(View view) {
            rootView = view;
            avatar = (UserImageView) view.findViewById(AppResources.Id.imgUserImage);
            nameView = (TextView) view.findViewById(AppResources.Id.txtChatName);
            statusView = (EmojiTextView) view.findViewById(AppResources.Id.txtStatusMessage);
            checkBox = (CheckBox) view.findViewById(AppResources.Id.checkbox);
            trustedIcon = (ImageView) view.findViewById(AppResources.Id.trusted_contact_icon);
        }
    }

    /**
     * Caches the row views, the avatar loader, the selection state and the section index used when
     * building and binding rows.
     */
    private final LayoutInflater inflater;
    private final AvatarLoader avatarLoader;
    private final UserDataStore contactChecker;
    private int mode;
    /**
     * Holds JIDs and, for contacts without one, phone numbers; selectedCount counts only the JID
     * entries.
     */
    private Set<String> selectedJids;
    private int selectedCount;
    private final DisplayNameResolver nameResolver;

    /**
     * Built once from the first non-null cursor passed to swapCursor(Cursor) and rebound to later cursors;
     * null until then.
     */
    private AlphabetIndexer alphabetIndexer;
    /**
     * Section letters for the indexer, read from a string resource.
     */
    private String alphabet;
    private int nameColumnIndex;
    private EmojiDetector emojiDetector;

    public ContactListAdapter(Context context, int mode, AvatarLoader avatarLoader,
            UserDataStore contactChecker,
            DisplayNameResolver nameResolver) {
        // The inflater is taken from the same context the adapter is built with.
        this(context, mode, avatarLoader, contactChecker, nameResolver,
                LayoutInflater.from(context));
    }

    private ContactListAdapter(Context context, int mode, AvatarLoader avatarLoader,
            UserDataStore contactChecker,
            DisplayNameResolver nameResolver, LayoutInflater inflater) {
        super(context, null, 0);
        this.inflater = inflater;
        this.selectedJids = new HashSet<>();
        this.mode = mode;
        this.avatarLoader = avatarLoader;
        this.contactChecker = contactChecker;
        this.nameResolver = nameResolver;
        this.alphabet = context.getString(AppResources.StringRes.msg_contacts_alphabet);
    }

    /**
     * Toggles selection for the row at the cursor's current position
     *
     * @param cursor a DB cursor
     */
    public void toggleCursorSelection(final Cursor cursor) {
        // The key and whether it is a JID are both read from the same row, so selectedCount only
        // moves for rows that really have a JID.
        toggleSelection(getContactKey(cursor), hasJid(cursor));
    }

    /**
     * Sets the emoji detector that will be used to parse emojis in the rows' status views
     *
     * @param emojiDetector a {@link EmojiDetector} instance
     */
    public void setEmojiDetector(final EmojiDetector emojiDetector) {
        // The detector is applied when a row view is created, so only rows created after this call
        // receive it.
        this.emojiDetector = emojiDetector;
        this.notifyDataSetChanged();
    }

    /**
     * Toggle row selection for a contact key.
     *
     * @param key a user's JID or phone number
     */
    public void toggleSelection(final String key, boolean keyIsJid) {
        // A present key is removed, an absent one added; selectedCount changes only for JID keys,
        // so phone-number selections never affect row greying.
        if (selectedJids.contains(key)) {
            selectedJids.remove(key);
            if (keyIsJid) {
                selectedCount--;
            }
        } else {
            this.selectedJids.add(key);
            if (keyIsJid) {
                selectedCount++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true if the contact key is currently selected (only applicable in selection mode)
     *
     * @param cursor a DB cursor
     * @return true if row was selected, false otherwise
     */
    public boolean isSelected(final Cursor cursor) {
        String key = getContactKey(cursor);
        return selectedJids.contains(key);
    }

    /**
     * Extracts user key from cursor column. If the user is not a Messenger user, the phone number
     * will be extracted
     *
     * @param cursor a DB cursor
     * @return the user's Jid or phone number, either can be used to perform an action
     */
    private static String getContactKey(final Cursor cursor) {
        final String jid;
        // An empty JID counts as none, so the phone number is used instead.
        if (hasJid(cursor)) {
            jid = cursor.getString(cursor.getColumnIndex("JID"));
        } else {
            jid = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
        }
        // Rows with neither value share this fallback key, so they are selected and deselected
        // together.
        return jid != null ? jid : "UNKNOWN_USER";
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // Inflates a row and stores its holder as the view tag; the cursor is not read, so callers
        // may pass null.
        final ContactViewHolder holder;
        final View view;
        view = inflater.inflate(AppResources.Layout2.row_contactlist_2lines, parent, false);
        holder = new ContactViewHolder(view);
        if (holder.statusView != null) {
            holder.statusView.setEmojiDetector(emojiDetector);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Expects a view made by the creation method above, whose tag is a ContactViewHolder.
        final ContactViewHolder holder = (ContactViewHolder) view.getTag();
        avatarLoader.loadUserPicture(getContactKey(cursor), holder.avatar,
                AppResources.Dimen.two_line_item_avatar_size);
        holder.nameView.setText(nameResolver.getName(getContactKey(cursor), null));
        // getColumnIndex returns -1 when the cursor has no PHONE_NUMBER column; in that case, or
        // when the value is null, the status line is hidden.
        final int phoneNumberIndex = cursor.getColumnIndex("PHONE_NUMBER");
        if (phoneNumberIndex >= 0) {
            holder.statusView.setVisibility(View.VISIBLE);
            final String phoneNumber = cursor.getString(phoneNumberIndex);
            if (phoneNumber != null) {
                holder.statusView.setText(phoneNumber);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
        // Checkbox handling
        if (mode == 2) {
            // In mode 2 the checkbox mirrors the selection set and the trusted icon is left as it
            // was; other modes hide the checkbox but keep its space, and show the icon only for
            // flagged JIDs.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected(cursor));
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            String userJid = cursor.getString(cursor.getColumnIndex(
                    "JID"));
            if (userJid != null) {
                boolean trusted = contactChecker.isFlagged(userJid);
                holder.trustedIcon.setVisibility(trusted ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.trustedIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Alpha level, greyed out for non Messenger users once two or more are selected
        if (hasJid(cursor) || selectedCount < 2) {
            // selectedCount counts JID selections only, so selected phone-number contacts never
            // trigger greying.
            holder.rootView.setAlpha(1);
        } else {
            holder.rootView.setAlpha(0.6f);
        }
        holder.avatar.setIsMessengerUser(hasJid(cursor));
    }

    /**
     * A null or empty JID both count as missing.
     */
    private static boolean hasJid(Cursor cursor) {
        final String jid = cursor.getString(cursor.getColumnIndex(
                "JID"));
        return jid != null && jid.length() > 0;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Logger2.debug2("Picasso_ContactList", "Swap cursor called");
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The indexer is created only once; later cursors are attached with setCursor and the NAME
        // column index is re-read in case column order differs. A null cursor leaves both
        // untouched.
        if (alphabetIndexer == null && cursor != null) {
            nameColumnIndex = cursor.getColumnIndex("NAME");
            alphabetIndexer = new AlphabetIndexer(cursor, nameColumnIndex, alphabet);
        }
        alphabetIndexer = this.alphabetIndexer;
        if (alphabetIndexer != null && cursor != null) {
            nameColumnIndex = cursor.getColumnIndex("NAME");
            alphabetIndexer.setCursor(cursor);
        }
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        // There are no sections until a cursor has been supplied.
        if (alphabetIndexer != null) {
            return alphabetIndexer.getSections();
        }
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (alphabetIndexer != null) {
            return alphabetIndexer.getPositionForSection(sectionIndex);
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Out-of-range positions and rows with a null NAME map to section 0 and never reach the
        // indexer.
        if (this.mCursor != null && position >= 0 && position < this.mCursor.getCount()) {
            final int originalPosition = this.mCursor.getPosition();
            // The original position of mCursor is restored after reading the name.
            this.mCursor.moveToPosition(position);
            String nameValue = this.mCursor.getString(nameColumnIndex);
            this.mCursor.moveToPosition(originalPosition);

            if (nameValue == null) {
                return 0;
            }
        } else {
            return 0;
        }

        if (alphabetIndexer != null) {
            return alphabetIndexer.getSectionForPosition(position);
        }
        return 0;
    }
}
