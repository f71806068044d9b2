/*
 * Draws a one-pixel line under each visible RecyclerView child except the last. The line spans the
 * list's width between its left and right padding, and its drawable is loaded once from a resource
 * id.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Context context, int resId) {
        divider = androidx.core.content.ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        // The loop stops at childCount - 1, so no line follows the last attached child; with zero
        // or one child nothing is drawn.
        for (int i = 0; i < childCount - 1; ++i) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                .getLayoutParams();

            // The line starts just below the child's bottom margin, and bottom = top + 1 fixes its
            // height at one pixel whatever the drawable's own size.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + 1;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
