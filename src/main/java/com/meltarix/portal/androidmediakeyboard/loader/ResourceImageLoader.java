/*
 * Resolves drawable resource ids through ContextCompat. It keeps the application context rather
 * than the one passed in, so the factory's cached loader holds no reference to an activity.
 */
package com.meltarix.portal.androidmediakeyboard.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads drawables from resource Ids.
 */
public class ResourceImageLoader implements ImageLoader<Integer> {

    private final Context context;

    public ResourceImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public final Drawable load(final Integer resId) {
        // A null resId throws a NullPointerException on unboxing.
        return ContextCompat.getDrawable(context, resId);
    }
}
