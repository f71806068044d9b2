/*
 * Pairs a list with its DiffUtil result; items is a read-only view, so changes made to the passed
 * list still show through.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import java.util.Collections;
import java.util.List;

public final class ListWithDiff<T> {
    public final List<T> items;
    public final androidx.recyclerview.widget.DiffUtil.DiffResult diffResult;

    public ListWithDiff(final List<T> items, final androidx.recyclerview.widget.DiffUtil.DiffResult diffResult) {
        this.items = Collections.unmodifiableList(items);
        this.diffResult = diffResult;
    }
}
