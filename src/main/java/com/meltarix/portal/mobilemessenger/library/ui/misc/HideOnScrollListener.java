/*
 * Listens to a RecyclerView's scrolling for two purposes. It records in a shared
 * ContainerScrollingManager whether the list is being dragged or is settling, and forwards that
 * flag to each registered ScrollControl. It also hides or shows a given view depending on scroll
 * direction, when the supplied condition allows it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ScrollControl;

public class HideOnScrollListener extends RecyclerView.OnScrollListener {

    private static final String TAG = "aa";

    private final View view;
    private final ToolbarVisibilityCondition condition;
    private final ContainerScrollingManager scrollStateHolder;

    public HideOnScrollListener(View view,
                                ToolbarVisibilityCondition condition,
                                ContainerScrollingManager scrollStateHolder) {
        this.view = view;
        this.condition = condition;
        this.scrollStateHolder = scrollStateHolder;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // IDLE is the only other RecyclerView scroll state, and it clears the flag.
        boolean isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING
                || newState == RecyclerView.SCROLL_STATE_SETTLING;
        Logger2.debug2(TAG, "Scrolling set to " + isScrolling);
        scrollStateHolder.containerScrolling = isScrolling;
        for (ScrollControl control : scrollStateHolder.containerViews) {
            control.setContainerScrolling(isScrolling);
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0) {
            // A negative dy, scrolling toward the start of the list, makes the view INVISIBLE,
            // which keeps its layout space. A positive dy shows it again, and a dy of 0 changes
            // nothing.
            boolean scrollingDown = dy < 0;
            if (condition.canToggleVisibility()) {
                view.setVisibility(scrollingDown ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    public interface ToolbarVisibilityCondition {
        boolean canToggleVisibility();
    }
}
