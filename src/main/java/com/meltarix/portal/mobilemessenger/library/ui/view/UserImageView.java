/*
 * Circular avatar view that can paint a badge in its bottom-right corner to mark a messenger user.
 * initialize loads the badge vector from the theme, onMeasure stores the view's size and
 * quarter-size fallbacks, and onDraw paints the picture, then the badge over it when the flag from
 * setIsMessengerUser is on. The badge takes the drawable's minimum size, or the fallback when
 * either side is zero.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.meltarix.portal.mobilemessenger.library.AppResources;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * User view, which can display a badge, to indicate that a user might be text with us.
 */
public class UserImageView extends CircleImageView {

    private int viewWidth;
    private int viewHeight;
    private int badgeWidth;
    private int badgeHeight;
    private int badgeFallbackX;
    private int badgeFallbackY;
    private Drawable messengerIcon;
    private boolean messengerUser;

    public UserImageView(Context context) {
        super(context);
        initialize(context);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Construction fails with a RuntimeException if the badge vector cannot be created. Passing
     * the same instance to setMessengerIcon records its size without invalidating.
     */
    private void initialize(Context context) {
        messengerUser = false;

        final Resources resources = context.getResources();
        messengerIcon = VectorDrawableCompat.create(resources, AppResources.DrawableRes.ic_freemessage_indicator, context.getTheme());
        if (messengerIcon == null) {
            throw new RuntimeException("Unable to find messenger user badge!");
        } else {
            setMessengerIcon(messengerIcon);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These are the view's measured sizes, so the badge is anchored to the view's own size.
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();

        // A 48 px view gets a 12 px fallback badge spanning 36 to 48 on each axis.
        this.badgeFallbackX = this.viewWidth / 4;
        this.badgeFallbackY = this.viewHeight / 4;
    }

    public void setIsMessengerUser(boolean messengerUser) {
        this.messengerUser = messengerUser;
        invalidate();
    }

    /**
     * icon must be non-null because its minimum size is read at once; a redraw is requested only
     * when a different drawable is set.
     */
    public void setMessengerIcon(final Drawable icon) {
        final boolean changed = this.messengerIcon != icon;
        this.messengerIcon = icon;
        this.badgeWidth = messengerIcon.getMinimumWidth();
        this.badgeHeight = messengerIcon.getMinimumHeight();
        if (changed) {
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (messengerUser) {
            // Without an intrinsic badge size, the badge takes a quarter of the view in the bottom right corner.
            if (badgeHeight == 0 || badgeWidth == 0) {
                this.messengerIcon.setBounds(viewWidth - badgeFallbackX, viewHeight - badgeFallbackY, viewWidth, viewHeight);
            } else {
                // A 100 px view with a 24 px badge gives bounds (76, 76, 100, 100).
                this.messengerIcon.setBounds(viewWidth - this.badgeWidth, viewHeight - this.badgeHeight, viewWidth, viewHeight);
            }
            this.messengerIcon.draw(canvas);
        }
    }
}
