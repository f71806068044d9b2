/*
 * Shows the rows of a contacts cursor in a RecyclerView and adds one highlighted selection on top.
 * It reuses a ContactListAdapter to inflate and bind each row. swapCursor installs a cursor and
 * registers change observers on it, and those observers turn content and data set changes into a
 * full refresh. Long-pressing a row or tapping its avatar toggles the selection: an event carrying
 * the position, the resolved name and the new selected state is posted on the event bus, then the
 * highlight moves. At most one position is selected at a time, held in selectedPosition, where -1
 * means none.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.model.ContactSelectedEvent;

/**
 * Recycler view adapter that takes a cursor source as data set and binds its rows through a
 * ContactListAdapter
 */
public final class CursorRecyclerAdapter extends RecyclerView.Adapter {

    private final org.greenrobot.eventbus.EventBus eventBus;
    private final Context context;
    private final DisplayNameResolver nameResolver;
    /**
     * Current data set. swapCursor is the method that keeps observer registration in step with
     * this field.
     */
    public Cursor cursor;
    /**
     * Adapter position of the highlighted row, or -1 when no row is selected.
     */
    public int selectedPosition = -1;
    private final ContactListAdapter contactAdapter;
    private ContentChangeObserver contentObserver;
    private DataSetChangeObserver dataSetObserver;

    public CursorRecyclerAdapter(Context context,
            ContactListAdapter adapter,
            org.greenrobot.eventbus.EventBus eventBus,
            DisplayNameResolver nameResolver) {
        this.context = context;
        this.contactAdapter = adapter;
        this.eventBus = eventBus;
        this.nameResolver = nameResolver;

        // Created once and reused for every cursor, so swapCursor can unregister them from the old
        // cursor before registering them on the new one.
        this.contentObserver = new ContentChangeObserver();
        this.dataSetObserver = new DataSetChangeObserver();

    }

    /**
     * Simple view holder pattern class used to hold the view and subviews for a row inside the
     * contact list view
     */
    static final class CursorViewHolder extends RecyclerView.ViewHolder {

        final ContactListAdapter.ContactViewHolder itemHolder;

        CursorViewHolder(ContactListAdapter.ContactViewHolder contactItemHolder) {
            super(contactItemHolder.rootView);
            itemHolder = contactItemHolder;
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    private boolean onLongClick(final CursorViewHolder holder, final String pushName,
            final View v) {
        // Returning true consumes the long press.
        toggleSelection(holder, pushName);
        return true;
    }

    private void onClick(final CursorViewHolder holder, final String pushName,
            final View v) {
        toggleSelection(holder, pushName);
    }

    private void toggleSelection(CursorViewHolder holder, String pushName) {
        // Reads the holder's position at the time of the gesture rather than the position captured
        // at bind time.
        int position = holder.getAdapterPosition();
        final boolean isAlreadySelected = selectedPosition == position;
        // The event carries the new state. Tapping the highlighted row again posts false and
        // clears the selection to -1; tapping another row posts true and moves the highlight
        // there.
        eventBus.post(new ContactSelectedEvent(position, pushName, !isAlreadySelected));
        setSelectedPosition(isAlreadySelected ? -1 : position);
    }

    /**
     * Swap the underlying cursor for a new one. Old cursor is not closed.
     *
     * @param newCursor the cursor
     * @return the old cursor or null in case there was none prior
     */
    public Cursor swapCursor(final Cursor newCursor) {
        // Passing the current cursor again changes nothing and returns null rather than that
        // cursor.
        if (newCursor == this.cursor) {
            return null;
        }
        final Cursor oldCursor = this.cursor;
        // The observers leave the old cursor before the field changes, so its later changes no
        // longer refresh this adapter. The old cursor is handed back to the caller.
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }
        this.cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
        }
        // A full refresh, since the two cursors may differ in row count and content.
        notifyDataSetChanged();
        return oldCursor;
    }

    public void setSelectedPosition(final int selectedPosition) {
        // The previous position is kept so both the old and the new position go to notifyItemChanged; either may
        // be -1.
        int adjPos = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(adjPos);
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CursorViewHolder cursorHolder = (CursorViewHolder) holder;
        // If the cursor cannot move to the position, the row keeps whatever it showed from its
        // previous bind.
        if (cursor != null && cursor.moveToPosition(position)) {
            final View view = cursorHolder.itemHolder.rootView;
            // bindView reads from the cursor's current row, which is why the move above must come
            // first.
            contactAdapter.bindView(view, context, cursor);

            if (position == this.selectedPosition) {
                view.setBackgroundResource(AppResources.Color.alpha10black);
            } else {
                view.setBackgroundResource(android.R.color.transparent);
            }
            // The name sent with selection events is resolved from the JID column alone. Both
            // listeners capture it together with the holder.
            final String jid = cursor.getString(cursor.getColumnIndex("JID"));

            String pushName = nameResolver.getName(jid, null);
            view.setOnLongClickListener(v -> onLongClick(cursorHolder, pushName, v));

            cursorHolder.itemHolder.avatar
                    .setOnClickListener(v -> onClick(cursorHolder, pushName, v));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // ContactListAdapter.newView does not read its cursor argument, so null is passed here.
        // The row's ContactViewHolder comes back through the view tag that newView sets.
        View view = contactAdapter.newView(context, null, group);
        return new CursorViewHolder((ContactListAdapter.ContactViewHolder) view.getTag());
    }

    final class DataSetChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    }

    final class ContentChangeObserver extends ContentObserver {

        ContentChangeObserver() {
            // Callbacks go through a main-looper handler, so notifyDataSetChanged runs on the main
            // thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so both callback variants end in the same refresh.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            notifyDataSetChanged();
        }
    }

}
