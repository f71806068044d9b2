package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int edgeSpacing;

    public EdgeSpacingDecoration(int edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();

        // The first item gets edgeSpacing on its left and the last gets it on its right; all
        // others get half on each side. "Last" is taken from the item count of the current state.
        if (pos == 0) {
            outRect.left = edgeSpacing;
        } else if (pos == state.getItemCount() - 1) {
            outRect.right = edgeSpacing;
        } else {
            outRect.left = edgeSpacing / 2;
            outRect.right = edgeSpacing / 2;

        }
    }
}
