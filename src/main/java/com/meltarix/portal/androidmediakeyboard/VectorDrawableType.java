package com.meltarix.portal.androidmediakeyboard;

import android.graphics.drawable.Drawable;

/**
 * Replacement for {@link android.graphics.drawable.VectorDrawable VectorDrawable} when using support library.
 * Stores both resource Id and an instance of {@code Drawable}. Used by {@link Item#icon}.
 */
public final class VectorDrawableType {
    /**
     * resId alone defines equality and hash. The cached vectorDrawable is ignored, so an instance
     * compares equal before and after loading.
     */
    public final int resId;

    /**
     * Stays null until VectorDrawableImageLoader fills it on first load; that Drawable is then
     * reused.
     */
    public Drawable vectorDrawable;

    public VectorDrawableType(int resId) {
        this.resId = resId;
        this.vectorDrawable = null;
    }

    @Override
    public final int hashCode() {
        return resId;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof VectorDrawableType && resId == ((VectorDrawableType) o).resId;
    }

    @Override
    public final String toString() {
        return "VectorDrawableType{" +
                "resId=" + resId +
                ", vectorDrawable=" + vectorDrawable +
                '}';
    }
}
