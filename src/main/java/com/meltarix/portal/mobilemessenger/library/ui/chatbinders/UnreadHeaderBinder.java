/*
 * Shows the new-messages header on rows whose adapter position is marked in the shared unread map
 * and hides it on all other rows. Rows whose layout has no header view are left alone, because
 * bind checks for null. Positions never put in the map read as false and get GONE.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.util.SparseBooleanArray;
import android.view.View;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.model.ChatCellModel;

import javax.inject.Inject;
import javax.inject.Named;

public final class UnreadHeaderBinder<T extends ChatCellModel> implements ItemBinder<T> {
    private final SparseBooleanArray unreadPositions;
    private View headerView;

    @Inject
    public UnreadHeaderBinder(@Named("positionsOfUnreadMessage") final SparseBooleanArray positionsOfUnreadMessage) {
        this.unreadPositions = positionsOfUnreadMessage;
    }

    @Override
    public final void bindView(final View root) {
        headerView = root.findViewById(AppResources.Id.newMessageHeader);
    }

    @Override
    public final void bind(final T model) {
        if(headerView != null) {
            headerView.setVisibility(unreadPositions.get(model.position) ? View.VISIBLE : View.GONE);
        }
    }
}
