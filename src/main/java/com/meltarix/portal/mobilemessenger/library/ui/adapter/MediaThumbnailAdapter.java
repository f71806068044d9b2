/*
 * Shows media thumbnails and reports the tapped item to a listener. GIFs are handed to the
 * GifImageView directly, while other images load through Picasso, scaled to fit the view. The
 * public autoplayGifs flag is applied to each holder when it is created and again on every bind.
 * onViewRecycled cancels pending loads and releases GIF drawables before a holder is reused.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.MediaItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Recycler view adapter for thumbnail media chooser
 */
public final class MediaThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final class MediaViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shows both GIF drawables and ordinary images loaded by Picasso.
         */
        final GifImageView thumbnail;

        MediaViewHolder(View itemView, boolean autoplay) {
            super(itemView);
            thumbnail = (GifImageView) itemView.findViewById(AppResources.Id.media_thumbnail);
            setAutoplay(autoplay);
        }

        public void setAutoplay(boolean autoplay) {
            // Only GifDrawables are started or stopped; others are ignored.
            Drawable drawable = thumbnail.getDrawable();
            if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                pl.droidsonroids.gif.GifDrawable anim = (pl.droidsonroids.gif.GifDrawable) drawable;
                if (autoplay) {
                    anim.start();
                } else {
                    anim.stop();
                }
            }
        }
    }

    /**
     * onItemClicked uses the one-argument method for media whose MIME type MediaMimeTypes does not
     * support. It uses the two-argument method for supported types and passes the type along.
     */
    public interface MediaSelectionListener {

        public void onMediaSelected(MediaItem mediaItem);

        public void onMediaSelected(MediaItem mediaItem, String mimeType);
    }

    /**
     * Read at holder creation and at every bind, so a change reaches a visible row only when that
     * row is next bound.
     */
    public boolean autoplayGifs = true;
    public MediaSelectionListener listener;
    private final Context context;
    private final Picasso picasso;
    private final LayoutInflater inflater;
    private final List<MediaItem> mediaItems;
    private final MediaMimeTypes mediaUrlHelper;

    public MediaThumbnailAdapter(Context context, LayoutInflater inflater, Picasso picasso,
            MediaMimeTypes mimeTypes) {
        this.context = context;
        this.inflater = inflater;
        this.picasso = picasso;
        this.mediaItems = new ArrayList<>();
        this.mediaUrlHelper = mimeTypes;
    }

    /**
     * Replaces the whole list. The old range is reported removed before the new one is reported
     * inserted, both starting at 0, so with 5 old and 8 new items the RecyclerView sees 5 removals
     * and then 8 insertions.
     */
    public void setMediaItems(final Collection<MediaItem> mediaItems) {
        final int oldSize = this.mediaItems.size();
        this.mediaItems.clear();
        notifyItemRangeRemoved(0, oldSize);

        this.mediaItems.addAll(mediaItems);
        notifyItemRangeInserted(0, mediaItems.size());
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaViewHolder viewHolder = (MediaViewHolder) holder;

        final MediaItem mediaItem = mediaItems.get(position);
        Uri imageUri = mediaItem.uri;
        GifImageView thumbnailView = viewHolder.thumbnail;

        // GIF URIs are set straight on the GifImageView instead of going through Picasso.
        if (MediaMimeTypes.isGif(mediaItem.mimeType)) {
            thumbnailView.setImageURI(imageUri);
        } else {
            // normal loading for normal images
            final RequestCreator request = picasso.load(imageUri);
            // Fading is turned off and fit scales the image to the view's size. The null callback
            // means the result of the load is not observed.
            request.noFade();
            request.fit().into(thumbnailView, null);
        }
        viewHolder.itemView.setOnClickListener((v) -> {
            onItemClicked(mediaItem, v);
        });
        // Runs after the image is set, so a GIF drawable assigned above starts or stops according
        // to the current flag.
        viewHolder.setAutoplay(autoplayGifs);
    }

    private void onItemClicked(MediaItem mediaItem, View v) {
        if (listener != null) {
            if (MediaMimeTypes.isSupportedMedia(mediaItem.mimeType)) {
                String mimeType = mediaItem.mimeType;
                listener.onMediaSelected(mediaItem, mimeType);
            } else {
                listener.onMediaSelected(mediaItem);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears the image and background before reuse so a recycled holder shows nothing from its
        // previous item; GifDrawable drawables are also recycled first.
        MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        // Cancelling prevents a pending Picasso load from landing on the view after the holder is
        // rebound to another item.
        picasso.cancelRequest(mediaHolder.thumbnail);
        Drawable drawable = mediaHolder.thumbnail.getDrawable();
        if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
            pl.droidsonroids.gif.GifDrawable anim = (pl.droidsonroids.gif.GifDrawable) drawable;
            anim.recycle();
        }
        mediaHolder.thumbnail.setImageDrawable(null);
        mediaHolder.thumbnail.setBackground(null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.Layout2.row_media_thumbnail, parent, false);
        return new MediaViewHolder(view, autoplayGifs);
    }
}
