package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    private boolean leftOffsetPending = false;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: width 1000, spanCount 3 and spacing 20 give cellWidth 320 and iCounter 333 -
        // 320 = 13. The first column gets right 13 and the next gets left 7, so the gap between
        // them is 20.
        final int cellWidth = (int) ((parent.getWidth() - (spacing * (float) (spanCount - 1))) / spanCount);

        final int iCounter = parent.getWidth() / spanCount - cellWidth;
        final int pos = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();

        if (pos < spanCount) { //first row
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }

        if (pos % spanCount == 0) { //first column
            outRect.left = 0;
            outRect.right = iCounter;
            // This flag carries over to the next call; the second column is found from its
            // position, so items may be offset in any order.
            leftOffsetPending = true;
        } else if ((pos+1) % spanCount == 0) { //last column
            leftOffsetPending = false;
            outRect.right = 0;
            outRect.left = iCounter;
        } else if (pos % spanCount == 1) { //second column
            leftOffsetPending = false;
            outRect.left = spacing - iCounter;

            if ((pos+2) % spanCount == 0) { // spacing on the right
                outRect.right = spacing - iCounter;
            } else {
                outRect.right = spacing / 2;
            }
        } else { //middle columns
            if ((pos+2) % spanCount == 0) { // second-to-last column, add spacing to the right
                leftOffsetPending = false;
                outRect.left = spacing / 2;
                outRect.right = spacing - iCounter;
            } else {
                leftOffsetPending = false;
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            }
        }

        outRect.bottom = 0;
    }

}
