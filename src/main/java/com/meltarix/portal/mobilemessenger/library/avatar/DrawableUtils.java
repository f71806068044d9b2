package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints drawables, image views and menu icons.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /** Returns a mutated, wrapped copy of the drawable tinted with the colour; null stays null. */
    public static Drawable tint(Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable tintDrawable(Drawable drawable, @ColorInt int color) {
        return tint(drawable, color);
    }

    /** Tints the image of an ImageView with a colour resource. */
    public static void tint(View view, @ColorRes int colorRes) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(tint(imageView.getDrawable(), ContextCompat.getColor(view.getContext(), colorRes)));
        }
    }

    /** Tints a menu item's icon with a colour resource. */
    public static void tintMenuItem(Context context, MenuItem item, @ColorRes int colorRes) {
        if (item != null && item.getIcon() != null) {
            item.setIcon(tint(item.getIcon(), ContextCompat.getColor(context, colorRes)));
        }
    }

    public static void tintMenuItemIcon(Context context, MenuItem item, @ColorRes int colorRes) {
        tintMenuItem(context, item, colorRes);
    }
}
