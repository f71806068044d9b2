/*
 * Shows a formatted date header above a chat row only at positions marked in the shared separator
 * map, and hides it with GONE everywhere else. bindView has to run before bind so that the header
 * view is known.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;

import javax.inject.Inject;
import javax.inject.Named;

public final class DateHeaderBinder<T extends DateHeaderBinder.DateHeaderItem> implements ItemBinder<T> {
    private final DateFormatter timeFormatter;
    private final SparseBooleanArray separatorPositions;
    private TextView dateView;

    @Inject
    public DateHeaderBinder(final DateFormatter timeFormatter, @Named("positionsOfSeparators") final SparseBooleanArray positionOfSeparators) {
        this.timeFormatter = timeFormatter;
        this.separatorPositions = positionOfSeparators;
    }

    @Override
    public final void bindView(final View root) {
        dateView = root.findViewById(AppResources.Id.txtHeaderDate);
    }

    @Override
    public final void bind(final T model) {
        // SparseBooleanArray.get returns false for positions that were never put, so unmarked rows
        // get no header.
        if (separatorPositions.get(model.getPosition())) {
            dateView.setVisibility(View.VISIBLE);
            // items without a time get an empty header text
            dateView.setText(model.getProperTime() != null ? timeFormatter.format(model.getProperTime(), true) : "");
        } else {
            dateView.setVisibility(View.GONE);
        }
    }

    public interface DateHeaderItem {
        Long getProperTime();

        int getPosition();
    }
}
