/*
 * Renders image messages on top of ThumbnailBinder and decides what a tap does. bind asks the
 * adapter listener whether the message's thumbnail file exists, then binds the thumbnail; Picasso
 * callbacks toggle the progress view and the play button. A tap opens the image through the
 * listener when the file is known to exist, or retries the thumbnail load after a failure.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Renderer implementation for images sent/received in a chat message
 *
 */
public final class ImageRenderer<T extends ImageRenderer.ImageItem> extends ThumbnailBinder<T>
        implements View.OnClickListener {

    /**
     * The play button overlay - shown when loading the image failed, hidden otherwise
     */
    private View playButton;

    /**
     * Whether the image file is available
     */
    private boolean originalAvailable;

    /**
     * The weak reference to actions to perform
     */
    final WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef;

    /**
     * The bound item
     */
    private T item;

    /**
     * Picasso, the alpha helper, the placeholder and the transformation are passed to
     * ThumbnailBinder unchanged.
     */
    @Inject
    public ImageRenderer(final WeakReference<ChatMessageAdapter.ChatAdapterListener> actionsRef,
                         final Picasso picasso,
                         final MessageAlphaHelper settings,
                         final int placeholderId,
                         final Transformation transformation) {
        super(picasso, settings, placeholderId, transformation);
        this.actionsRef = actionsRef;
    }


    @Override
    public void bindView(final View view) {
        super.bindView(view);

        playButton = view.findViewById(AppResources.Id.play);
    }

    @Override
    public void bind(final T item) {
        // Reset before the lookup so neither an IOException nor the value from a previously bound
        // item leaves it true.
        originalAvailable = false;

        try {
            // Counts as available when the listener returns a non-null file of the thumbnail type
            // for this message.
            originalAvailable = actionsRef.get().getMessageFile(item.getChatMessage(), XFile.FileType.THUMBNAIL) != null;
        } catch (IOException e) {
            Logger2.debug2("ChatMessageImageRenderer", "We don't have original image file yet");
        }

        this.item = item;
        super.bind(item);

        // Alpha is forced fully opaque after the superclass bind, and both the image and the play
        // button route taps to onClick.
        imageView.setAlpha(1f);
        imageView.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // Hidden on each bind; only onBitmapFailed shows it again.
        playButton.setVisibility(View.GONE);
    }


    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom result) {
        super.onBitmapLoaded(bitmap, result);
        progressView.setVisibility(View.GONE);

        // A successful load makes the image openable even when the lookup in bind found no file.
        originalAvailable = true;
    }

    @Override
    public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
        super.onBitmapFailed(e, errorDrawable);
        progressView.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
        super.onPrepareLoad(placeHolderDrawable);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * With neither an available file nor a failed load, for example while the first load is still
     * running, a tap does nothing.
     */
    @Override
    public void onClick(final View v) {
        if (originalAvailable) {
            actionsRef.get().loadImageInto(imageView, item.getMessageId(), item.getChatJid());
        } else if (loadFailed) {
            // Retry: rebinds the thumbnail and switches from the play button back to the progress
            // view.
            super.bind(item);
            playButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public interface ImageItem extends ThumbnailItem {
        ChatMessage getChatMessage();
    }
}
