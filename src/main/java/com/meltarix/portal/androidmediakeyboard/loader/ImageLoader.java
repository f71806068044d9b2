package com.meltarix.portal.androidmediakeyboard.loader;

import android.graphics.drawable.Drawable;

/**
 * Responsible for loading images from supported types into a {@link Drawable Drawable}.
 * Currently supported image types are:
 * - {@link Drawable Drawable}
 * - {@link Bitmap Bitmap}
 * - {@link Integer @DrawableRes int} resource Id
 * - {@link VectorDrawableType}
 *
 * @param <T> The image type parameter.
 */
public interface ImageLoader<T> {

    /**
     * Converts one image of type T into a Drawable; ImageLoaderFactory picks the implementation
     * from the image's runtime type.
     */
    Drawable load(T image);
}
