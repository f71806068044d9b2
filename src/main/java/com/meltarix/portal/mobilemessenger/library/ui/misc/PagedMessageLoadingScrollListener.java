package com.meltarix.portal.mobilemessenger.library.ui.misc;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

/**
 * Requests the next page via {@link #loadPage(int)} when the last visible item of a
 * LinearLayoutManager list gets close to the end.
 */
public abstract class PagedMessageLoadingScrollListener extends RecyclerView.OnScrollListener {

    private static final String logTag = "PagedMessageLoadingScrollListener";

    // The current offset index of data we have loaded
    private int currentPage = 1;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading;
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private final int visibleThreshold;

    protected abstract void loadPage(int page);

    public PagedMessageLoadingScrollListener() {
        // currentPage starts at 1, so the first request is for page 2.
        this.visibleThreshold = 10;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        Logger2.debug2(logTag, "dx = " + dx + ", dy = " + dy);

        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

        if (lm instanceof LinearLayoutManager) {
            final int lastVisibleItem = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
            final int totalItemCount = ((LinearLayoutManager) lm).getItemCount();

            // A load counts as finished only once the item count grows. A page that adds no items
            // keeps loading true, and no further page is requested.
            if (loading && (totalItemCount > previousTotal)) {
                Logger2.debug2(logTag, "Loading of page " + currentPage + " finished, " +
                    "total count now is " + totalItemCount + " previous was " + previousTotal);
                loading = false;
                previousTotal = totalItemCount;
            }
            // Example: lastVisibleItem 15 and totalItemCount 20 give 25 > 20, so the next page is
            // requested.
            if (!loading && ((lastVisibleItem + visibleThreshold) > totalItemCount)) {
                Logger2.debug2(logTag, "Last visible position is " + lastVisibleItem +
                    ", while total item count is " + totalItemCount + ", so we need to " +
                    "start loading page " + (currentPage + 1));
                currentPage++;

                loadPage(currentPage);

                loading = true;
            }
        } else {
            throw new IllegalStateException("PagedMessageLoadingScrollListener is only compatible with LinearLayoutManager");
        }

    }
}
