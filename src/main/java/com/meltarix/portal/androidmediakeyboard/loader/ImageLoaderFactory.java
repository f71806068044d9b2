/*
 * Picks an ImageLoader by the runtime type of an image and keeps one instance per loader class in
 * a static map shared by all callers. An Integer maps to the resource loader, a Bitmap to the
 * bitmap loader, a Drawable to the pass-through loader and a VectorDrawableType to the vector
 * loader. Each loader is built on first use from the Context given then, and that instance is
 * reused for later calls, whatever Context those calls pass. Any other type, including null,
 * throws IllegalArgumentException.
 */
package com.meltarix.portal.androidmediakeyboard.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.meltarix.portal.androidmediakeyboard.VectorDrawableType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores initialised instances of ImageLoaders to reduce a number of heap allocations.
 */
public final class ImageLoaderFactory {

    /**
     * Static, so the cached loaders and the Resources or contexts they hold stay reachable as long
     * as this class is loaded.
     */
    private static final Map<Class, ImageLoader> loaders = new HashMap<>();

    public static <T> ImageLoader<T> loaderFor(final T image, final Context context) {
        ImageLoader loader;
        if (image instanceof Integer) {
            loader = getOrCreate(ResourceImageLoader.class, context);
        } else if (image instanceof Bitmap) {
            loader = getOrCreate(BitmapImageLoader.class, context);
        } else if (image instanceof Drawable) {
            loader = getOrCreate(DrawableImageLoader.class, context);
        } else if (image instanceof VectorDrawableType) {
            loader = getOrCreate(VectorDrawableImageLoader.class, context);
        } else {
            throw new IllegalArgumentException("Couldn't find an ImageLoader for image " + image);
        }
        // Unchecked cast: the loader was chosen to match the runtime type of image, so it can take
        // a T.
        return (ImageLoader<T>) loader;
    }

    /**
     * Returns the cached loader or builds, stores and returns a new one.
     */
    private static ImageLoader getOrCreate(final Class loaderClass, final Context context) {
        ImageLoader loader = loaders.get(loaderClass);
        if (loader == null) {
            loader = create(loaderClass, context);
            loaders.put(loaderClass, loader);
        }
        return loader;
    }

    /**
     * Maps each loader class to its constructor; any class not listed throws.
     */
    private static ImageLoader create(final Class loaderClass, final Context context) {
        if (ResourceImageLoader.class.equals(loaderClass)) {
            return new ResourceImageLoader(context);
        } else if (BitmapImageLoader.class.equals(loaderClass)) {
            return new BitmapImageLoader(context);
        } else if (DrawableImageLoader.class.equals(loaderClass)) {
            return new DrawableImageLoader();
        } else if (VectorDrawableImageLoader.class.equals(loaderClass)) {
            return new VectorDrawableImageLoader(context.getResources());
        } else {
            throw new IllegalArgumentException("Can't find an ImageLoader for class: " + loaderClass.getName());
        }
    }
}
