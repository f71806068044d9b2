/*
 * Binds one GiphyItem into a preview cell in two stages: Picasso loads the static preview into
 * this object as its Target, then a GifRequest loads the animated preview and reports back through
 * onSuccess. bindView has to run before bind, because every callback writes into the image and
 * progress views it looks up. The item field holds the current binding, so binding the same item
 * again is skipped and GIF results for an older item are dropped.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.image2.AbstractGifTarget;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.image2.GifRequest;

import javax.annotation.Nonnull;

import pl.droidsonroids.gif.GifDrawable;

public class GifPreviewViewHolder implements Target, AbstractGifTarget.LoadCallback, ItemBinder {
    private static final String TAG = GifPreviewViewHolder.class.getSimpleName();
    @Nonnull
    private final ChatImageLoader loader;
    @Nonnull
    final GifPreviewViewHolder.GifClickListener listener;
    private ImageView imageView;
    GiphyItem item;
    private Drawable placeholder;
    private View progressView;
    private AbstractGifTarget request;

    public interface GifClickListener {
        void onGifClicked(GiphyItem item);
    }

    /**
     * When the load fails, the progress view is hidden and Picasso's error drawable is shown.
     */
    @Override
    public final void onBitmapFailed(Exception e, Drawable drawable) {
        this.progressView.setVisibility(View.GONE);
        this.imageView.setImageDrawable(drawable);
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
        this.imageView.setImageDrawable(placeHolderDrawable);
    }

    /**
     * The static preview arriving starts the animated stage, and the bitmap stays on screen until
     * the GIF replaces it.
     */
    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Logger2.debug2(TAG, "Preview for url loaded: " + this.item.staticPreviewGifUrl);
        this.progressView.setVisibility(View.GONE);
        this.imageView.setImageBitmap(bitmap);
        this.loadGifPreview();
    }

    @Override
    public final void bind(Object object) {
        GiphyItem item = (GiphyItem) object;
        // Binding an equal item does nothing, so a cell that is bound again keeps its image and
        // its running load; a new item first clears the request and the image.
        if (this.item == null || !this.item.equals(item)) {
            Logger2.debug2(TAG, "Called render for item: " + item);
            this.request = null;
            this.item = item;
            this.imageView.setImageDrawable(null);
            this.imageView.setOnClickListener(v -> this.onPreviewClicked(v));
            // The placeholder is created once for each holder and reused across binds.
            if (this.placeholder == null) {
                this.placeholder = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(this.imageView.getResources(), R.drawable.ic_placeholder_url, null);
            }
            // With an empty static URL, Picasso is skipped and the GIF load starts at once with
            // the placeholder showing.
            if (this.item.staticPreviewGifUrl.isEmpty()) {
                this.progressView.setVisibility(View.GONE);
                this.imageView.setImageDrawable(this.placeholder);
                this.loadGifPreview();
            } else {
                this.progressView.setVisibility(View.VISIBLE);
                // The result comes back to this holder through onPrepareLoad, then onBitmapLoaded
                // or onBitmapFailed.
                this.loader.picasso.load(this.item.staticPreviewGifUrl).placeholder(this.placeholder).into(this);
            }
        }
    }

    /**
     * Replaces whatever is shown with the error placeholder image.
     */
    @Override
    public final void updateWatcher() {
        this.imageView.setImageResource(R.drawable.ic_placeholder_url_error);
    }

    @Override
    public final void onSuccess(Object sourceUri, GifDrawable gifDrawable) {
        String previewUrl = (String) sourceUri;
        // The GIF is applied only when its URL matches the current item's previewGifUrl, or when
        // no item is bound; clearing request marks that no load is pending.
        if (this.item == null || this.item.previewGifUrl.equals(previewUrl)) {
            Logger2.debug2(TAG, "Gif preview is loaded: " + previewUrl);
            this.imageView.setImageDrawable(gifDrawable);
            this.request = null;
        }
    }

    public GifPreviewViewHolder(@Nonnull ChatImageLoader loader, @Nonnull GifClickListener listener) {
        this.loader = loader;
        this.listener = listener;
    }

    @Override
    public final void bindView(View view) {
        this.imageView = (ImageView) view.findViewById(R.id.giphy_preview_item_image_view);
        this.progressView = view.findViewById(R.id.progressBar);
    }

    private void onPreviewClicked(View view) {
        this.listener.onGifClicked(this.item);
    }

    private void loadGifPreview() {
        // renderOnDraw is set before startLoad, and the object startLoad returns is kept as the
        // pending request.
        AbstractGifTarget items = GifRequest.create(this.item.previewGifUrl, this.loader, this);
        items.renderOnDraw = true;
        this.request = items.startLoad();
    }
}
