/*
 * Returns the given Drawable as is, letting ready drawables share the loader path.
 */
package com.meltarix.portal.androidmediakeyboard.loader;

import android.graphics.drawable.Drawable;

public class DrawableImageLoader implements ImageLoader<Drawable> {

    @Override
    public final Drawable load(final Drawable drawable) {
        return drawable;
    }
}
