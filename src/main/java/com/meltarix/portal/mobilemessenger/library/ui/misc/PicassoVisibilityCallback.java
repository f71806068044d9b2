package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.e_2;

import java.lang.ref.WeakReference;

/**
 * Shows the image and hides the placeholder once Picasso reports back.
 */
public final class PicassoVisibilityCallback implements e_2 {

    /**
     * Weak references keep the callback from holding the views alive. A collected view is simply
     * skipped.
     */
    private final WeakReference<ImageView> imageRef;
    private final WeakReference<View> placeholderRef;

    public PicassoVisibilityCallback(final ImageView mediaPreviewImage, final View placeholder) {
        this.imageRef = new WeakReference<>(mediaPreviewImage);
        this.placeholderRef = new WeakReference<>(placeholder);
    }

    /**
     * Both callbacks do the same thing: hide the placeholder and show the image.
     */
    @Override
    public void a() {
        setVisibilityOf(placeholderRef, View.GONE);
        setVisibilityOf(imageRef, View.VISIBLE);
    }

    @Override
    public void b() {
        setVisibilityOf(placeholderRef, View.GONE);
        setVisibilityOf(imageRef, View.VISIBLE);
    }

    private static void setVisibilityOf (final WeakReference<? extends View> ref, final int toVisibility) {
        final View v = ref.get();

        if (v != null) {
            v.setVisibility(toVisibility);
        }
    }
}
