/*
 * The hook fires on every scroll event that ends with the list at its top, not just once, so a
 * subclass must tolerate repeated calls.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls {@link #onScrolledToTop()} whenever the first item of a LinearLayoutManager list is visible after a scroll.
 */
public abstract class NewMessageButtonScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();


        if (lm instanceof LinearLayoutManager) {
            // findFirstVisibleItemPosition returns -1 when nothing is laid out, so an empty list
            // never reaches the hook.
            final int firstVisibleIndex = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            if (firstVisibleIndex == 0) {
                onScrolledToTop();
            }
        } else {
            // Any other layout manager, or none at all, makes the first scroll event throw.
            throw new IllegalStateException("NewMessageButtonScrollListener is only compatible with LinearLayoutManager");
        }
    }

    protected abstract void onScrolledToTop();

}
