/*
 * Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (2.x), which is published on
 * JitPack only. The app inflates it from a layout and loads a picture into it like any ImageView;
 * this stand-in shows the picture fitted to the view, without PhotoView's pinch-zoom and panning.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
