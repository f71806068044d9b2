/*
 * Lets rows of a RecyclerView be swiped toward the end edge to ask for an item to be untrusted,
 * and paints the area the row uncovers while it moves. The constructor resolves the theme colors,
 * the seal bitmap and a margin once, and onChildDraw reuses them on every frame of the swipe. When
 * the swipe completes, onSwiped hands the row's adapter position to the listener. Dragging to
 * reorder is never enabled.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.UntrustListener;

public final class SwipeActionCallback extends androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback {

    private final UntrustListener swipeHandler;
    private Paint backgroundPaint;
    private Paint separatorPaint;
    private Paint iconPaint;
    private Bitmap sealIcon;
    private int iconMargin;

    public SwipeActionCallback(Context context, UntrustListener swipeHandler) {
        // Drag flags 0 turn reordering off. Swipe flags 32 equal ItemTouchHelper.END, so only a
        // swipe toward the end edge (right in left-to-right layouts) is reported.
        super(0, 32);
        this.swipeHandler = swipeHandler;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(androidx.core.content.ContextCompat.getColor(context, MessengerUtils.getThemeResourceId(context, AppResources.Attr.regularActionColor)));
        separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(0xFFFFFFFF);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN tints every opaque pixel of the seal bitmap with the badge text color and keeps
        // only the bitmap's shape.
        iconPaint.setColorFilter(new PorterDuffColorFilter(MessengerUtils.getThemeColor(context, AppResources.Attr.badgeTextColor), PorterDuff.Mode.SRC_IN));
        sealIcon = BitmapUtils.drawableToBitmap(androidx.core.content.ContextCompat.getDrawable(context, AppResources.DrawableRes.ic_untrusted_seal));
        Resources resources = context.getResources();
        iconMargin = resources.getDimensionPixelSize(AppResources.Dimen.margin_medium);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position may be RecyclerView.NO_POSITION when the holder is no longer bound; the
        // listener receives it unchanged.
        swipeHandler.onUntrustRequested(viewHolder.getAdapterPosition());
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The superclass call applies dX to the row first, so the painting below follows the row's
        // current offset.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // Centers the icon vertically in the row, e.g. row top 200, row height 120 and icon height
        // 48 give 200 + 36 = 236.
        int iconTop = itemView.getTop() + (itemView.getHeight() - sealIcon.getHeight()) / 2;
        // Only a positive dX, a swipe to the right, is painted; any other offset draws nothing
        // extra.
        if (dX > 0) {
            // boundary is where the row's left edge now sits. The action color fills from the
            // canvas's left edge up to it, and white fills from it to the row's width.
            final float boundary = dX + itemView.getLeft();
            c.drawRect(0, itemView.getTop(), boundary, itemView.getBottom(), backgroundPaint);
            c.drawRect(boundary, itemView.getTop(), itemView.getWidth(), itemView.getBottom(), separatorPaint);
            c.drawBitmap(sealIcon, iconMargin, iconTop, iconPaint);
        }
    }
}
