/*
 * Lets a RecyclerView row be swiped toward its start edge to delete it. ItemTouchHelper drives the
 * gesture, while this callback draws a destructive-coloured strip with a tinted delete icon behind
 * the moving row and reports a completed swipe to the SwipeListener. Dragging is disabled, and
 * rows implementing Expandable cannot be swiped while they are expanded. The paints, the icon
 * bitmap and its margin are all prepared once, in the constructor, from the theme and resources.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public final class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final SwipeListener listener;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private Bitmap deleteIcon;
    private int iconMargin;
    private Paint iconPaint;

    public SwipeToDeleteCallback(Context context, SwipeListener listener) {
        // No drag directions and START as the only swipe direction; in left-to-right layouts,
        // START is the left edge.
        super(0, ItemTouchHelper.START);
        this.listener = listener;
        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(context, MessengerUtils.getThemeResourceId(context, AppResources.Attr.destructiveActionColor)));
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(Color.WHITE);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColorFilter(new PorterDuffColorFilter(MessengerUtils.getThemeColor(context, AppResources.Attr.badgeTextColor), PorterDuff.Mode.SRC_IN));
        Drawable icon = ContextCompat.getDrawable(context, AppResources.DrawableRes.ic_delete);
        deleteIcon = BitmapUtils.drawableToBitmap(icon);
        iconMargin = context.getResources().getDimensionPixelSize(AppResources.Dimen.margin_medium);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // An expanded Expandable row gets no swipe directions. Every other row uses the START
        // direction set in the constructor.
        if (viewHolder instanceof Expandable) {
            Expandable expandable = (Expandable) viewHolder;
            if (expandable.isExpanded()) {
                return 0;
            }
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // No drag direction is given, so nothing moves.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The listener is responsible for removing the item; ItemTouchHelper leaves the swiped row
        // off-screen until the adapter is notified.
        listener.onItemSwiped(viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // Centres the icon vertically. For example, a 72 px row at top 100 with a 24 px icon gives
        // iconTop = 100 + (72 - 24) / 2 = 124.
        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getHeight()) / 2;

        // Drawing happens only for leftward offsets. The uncovered strip from right + dX to right
        // gets the destructive colour, the area to its left is painted white, and the icon sits
        // one margin in from the right edge, so it is revealed as the row slides away.
        if (dX < 0) {
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), backgroundPaint);
            c.drawRect(0, itemView.getTop(), itemView.getRight() + dX, itemView.getBottom(), foregroundPaint);
            c.drawBitmap(deleteIcon, itemView.getRight() - iconMargin - deleteIcon.getWidth(), iconTop, iconPaint);
        }
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A row must be moved past 70% of its width before releasing it counts as a swipe.
        return 0.7f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // The fling speed, in pixels per second, that completes a swipe before the threshold is
        // reached. The default passed in is ignored.
        return 100f;
    }

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder);
    }
}
