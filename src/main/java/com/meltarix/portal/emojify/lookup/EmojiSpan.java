/*
 * Draws an emoji drawable resource as a square image sized to the text. The drawable is loaded on
 * demand, held only through a weak reference, and centered vertically within the line.
 */
package com.meltarix.portal.emojify.lookup;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

/**
 * Custom span for drawing emojis.
 */
public class EmojiSpan extends DynamicDrawableSpan {

    private final Resources resources;
    private final int resourceId;
    private final int size;
    private WeakReference<Drawable> drawableRef;

    public EmojiSpan(Resources resources, int resourceId, int textSize) {
        // Baseline alignment is the signal draw uses to center the image instead of
        // bottom-aligning it.
        super(ALIGN_BASELINE);
        this.resources = resources;
        this.resourceId = resourceId;
        this.size = textSize;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(resourceId);
        } else {
            drawable = resources.getDrawable(resourceId, null);
        }
        // Bounds are a square of size pixels, e.g. 42 by 42 for a text size of 42.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (drawableRef == null || drawableRef.get() == null) {
            // The drawable is reloaded whenever the cached one has been garbage collected.
            drawableRef = new WeakReference<>(getDrawable());
        }
        Drawable drawable = drawableRef.get();
        canvas.save();
        int transY = bottom - drawable.getBounds().bottom;
        // Example: top 0, bottom 60 and a 40 pixel image give 0 + 30 - 20 = 10.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            // center the drawable vertically within the line
            transY = (top + (bottom - top) / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2);
        }

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
