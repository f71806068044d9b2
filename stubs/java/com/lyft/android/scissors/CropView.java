/*
 * Stand-in for Scissors' com.lyft.android.scissors.CropView (not served by Maven Central), with
 * only what PictureCroppingActivity calls: an ImageView that shows the loaded bitmap behind a
 * centred square viewport, lets the user drag and pinch it, and draws it as it is placed.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class CropView extends ImageView {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float scale = 1f, minScale = 1f, offsetX, offsetY, lastX, lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(minScale, scale * detector.getScaleFactor());
                placeBitmap();
                return true;
            }
        });
    }

    /** The bitmap shown, or null until one is set. */
    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /** The side of the square viewport, in pixels. */
    public int getViewportWidth() {
        return Math.min(getWidth(), getHeight());
    }

    public int getViewportHeight() {
        return getViewportWidth();
    }

    /** Draws the bitmap scaled and moved as the user placed it, in view coordinates. */
    public void drawBitmap(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        resetPlacement();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetPlacement();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (bitmap == null) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            placeBitmap();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        drawBitmap(canvas);
        // Shades what lies outside the viewport.
        int side = getViewportWidth();
        float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
        canvas.drawRect(0, 0, getWidth(), top, shadePaint);
        canvas.drawRect(0, top + side, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, top, left, top + side, shadePaint);
        canvas.drawRect(left + side, top, getWidth(), top + side, shadePaint);
    }

    /** The bitmap starts centred, just covering the viewport. */
    private void resetPlacement() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        minScale = (float) getViewportWidth() / Math.min(bitmap.getWidth(), bitmap.getHeight());
        scale = minScale;
        offsetX = 0;
        offsetY = 0;
        placeBitmap();
    }

    /** Keeps the viewport covered: the offsets from the centre are bounded by the bitmap's overhang. */
    private void placeBitmap() {
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        float maxX = (width - getViewportWidth()) / 2f, maxY = (height - getViewportHeight()) / 2f;
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - width) / 2f + offsetX, (getHeight() - height) / 2f + offsetY);
        invalidate();
    }
}
