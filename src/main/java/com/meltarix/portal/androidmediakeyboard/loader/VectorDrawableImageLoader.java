/*
 * Inflates a vector drawable with VectorDrawableCompat and stores it on the VectorDrawableType it
 * came from. Later loads of that same object return the identical Drawable instead of inflating
 * again.
 */
package com.meltarix.portal.androidmediakeyboard.loader;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.meltarix.portal.androidmediakeyboard.VectorDrawableType;

/**
 * Loads {@code VectorDrawable}s and caches them in the given {@link VectorDrawableType}.
 */
class VectorDrawableImageLoader implements ImageLoader<VectorDrawableType> {

    private final Resources resources;

    VectorDrawableImageLoader(Resources resources) {
        this.resources = resources;
    }

    @Override
    public final Drawable load(final VectorDrawableType vectorDrawableType) {
        Drawable vectorDrawable = vectorDrawableType.vectorDrawable;
        if (vectorDrawable == null) {
            // No theme is passed, so the drawable is inflated without one; if the result is null,
            // it is stored and inflation is tried again on the next load.
            vectorDrawable = VectorDrawableCompat.create(resources, vectorDrawableType.resId, null);
            vectorDrawableType.vectorDrawable = vectorDrawable;
        }
        return vectorDrawable;
    }
}
