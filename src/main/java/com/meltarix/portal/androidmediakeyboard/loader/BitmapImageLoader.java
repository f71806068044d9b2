/*
 * Wraps each Bitmap in a new BitmapDrawable built with the context's Resources, so density scaling
 * follows them; no bitmap is copied or cached here.
 */
package com.meltarix.portal.androidmediakeyboard.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapImageLoader implements ImageLoader<Bitmap> {

    private final Resources resources;

    public BitmapImageLoader(Context context) {
        this.resources = context.getResources();
    }

    @Override
    public final Drawable load(final Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }
}
