/*
 * The image and placeholder are held only through weak references, so a pending Picasso load does
 * not keep the views alive. Success and error both hide the placeholder with GONE and show the
 * image.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

/**
 * Shows the image and hides the placeholder once Picasso reports back.
 */
public final class PicassoVisibilityCallback implements Callback {

    private final WeakReference<ImageView> imageRef;
    private final WeakReference<View> placeholderRef;

    public PicassoVisibilityCallback(final ImageView mediaPreviewImage, final View placeholder) {
        this.imageRef = new WeakReference<>(mediaPreviewImage);
        this.placeholderRef = new WeakReference<>(placeholder);
    }

    @Override
    public void onSuccess() {
        setVisibilityOf(placeholderRef, View.GONE);
        setVisibilityOf(imageRef, View.VISIBLE);
    }

    @Override
    public void onError(Exception e) {
        // An error takes the same path as success, so the image view becomes visible with whatever
        // drawable it holds.
        setVisibilityOf(placeholderRef, View.GONE);
        setVisibilityOf(imageRef, View.VISIBLE);
    }

    private static void setVisibilityOf (final WeakReference<? extends View> ref, final int toVisibility) {
        final View v = ref.get();

        // Views that were already garbage collected are skipped silently.
        if (v != null) {
            v.setVisibility(toVisibility);
        }
    }
}
