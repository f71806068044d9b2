/*
 * Paints each GIF frame inside a chat-bubble shape: a rounded rectangle with one square bottom
 * corner, bottom-right for outgoing bubbles and bottom-left otherwise. The frame is wrapped in a
 * bitmap shader scaled to the drawable's bounds. onBoundsChange stores the new bounds and drops
 * the cached shader, so the next onDraw rebuilds it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.meltarix.portal.mobilemessenger.library.AppResources;

import pl.droidsonroids.gif.transforms.Transform;

public final class BubbleBackgroundDrawer implements Transform {

    private final RectF bounds = new RectF();
    private final boolean outgoing;
    private final float cornerRadius;
    private Shader shader;

    public BubbleBackgroundDrawer(Context context, boolean outgoing) {
        this.outgoing = outgoing;
        Resources resources = context.getResources();
        this.cornerRadius = resources.getDimensionPixelSize(AppResources.Dimen.real_emotion_bubble_rounded_corner_radius);
    }

    /**
     * Returns eight values, an x and y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, the layout Android's rounded-rect paths use. The zeroed pair
     * matches the square corner that onDraw paints.
     */
    public final float[] getCornerRadii() {
        return this.outgoing
                ? new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0, 0,
                        cornerRadius, cornerRadius
                }
                : new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0, 0
                };
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
        shader = null;
    }

    @Override
    public final void onDraw(Canvas canvas, Paint paint, Bitmap frame) {
        // The matrix scales the frame to the bounds and then shifts it into place. For example,
        // with 200x100 bounds at (10,20) and a 100x50 frame, the frame is scaled by 2 in each
        // direction and then moved to (10,20).
        if (shader == null) {
            shader = new BitmapShader(frame, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(bounds.left, bounds.top);
            matrix.preScale((bounds.width() / frame.getWidth()), (bounds.height() / frame.getHeight()));
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);

        // drawRoundRect rounds all four corners. The extra square, cornerRadius on each side, then
        // fills one bottom corner back to a right angle.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        if (outgoing) {
            canvas.drawRect(bounds.right - cornerRadius, bounds.bottom - cornerRadius, bounds.right, bounds.bottom, paint);
        } else {
            canvas.drawRect(bounds.left, bounds.bottom - cornerRadius, bounds.left + cornerRadius, bounds.bottom, paint);
        }
    }
}
