/*
 * Tells DiffUtil how an old and a new list of room members differ, so the member list can be
 * updated with precise change events.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.meltarix.portal.mobilemessenger.library.data.RoomMemberListItem;

import java.util.List;

public final class RoomMemberDiffCallback extends DiffUtil.Callback {


    private List<RoomMemberListItem> newList;
    private List<RoomMemberListItem> oldList;

    /**
     * Arguments are the old list and then the new list; both are held as given and only read, so
     * they must not change while DiffUtil runs.
     */
    public RoomMemberDiffCallback(List<RoomMemberListItem> oldList, List<RoomMemberListItem> newList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    /**
     * Rows with the same jid are the same item; equals then decides whether the row changed.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).isSameItem(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
