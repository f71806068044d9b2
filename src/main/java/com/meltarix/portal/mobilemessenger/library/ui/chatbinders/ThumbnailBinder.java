/*
 * Loads a message's thumbnail with Picasso and shows it in the row's image view, with the binder
 * itself acting as the Picasso Target. bind builds a thumbnail URI from the message id and starts
 * a load only when the id differs from the last one or the last load failed. Picasso then calls
 * onPrepareLoad and later onBitmapLoaded or onBitmapFailed, which update the image and the
 * loadFailed flag that the next bind reads. Subclasses extend bindView and bind, and can read
 * imageView, progressView and loadFailed.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;

public abstract class ThumbnailBinder<T extends ThumbnailBinder.ThumbnailItem> implements Target, ItemBinder<T> {
    private static final String LOG_TAG = "h";

    protected ImageView imageView;
    protected View progressView;
    /**
     * Set when the last thumbnail load failed, so the next bind loads it again.
     */
    protected boolean loadFailed;
    private final Picasso picasso;
    private final MessageAlphaHelper alphaHelper;
    private final int backgroundRes;
    private final Transformation placeholder;
    /**
     * Id of the message whose thumbnail was last requested. It is null before the first load and
     * is used to skip reloading the same image when a row is bound again.
     */
    private Long fileId;

    public ThumbnailBinder(Picasso picasso, MessageAlphaHelper alphaHelper, int backgroundRes, Transformation placeholder) {
        this.picasso = picasso;
        this.alphaHelper = alphaHelper;
        this.backgroundRes = backgroundRes;
        this.placeholder = placeholder;
    }

    @Override
    public void bindView(View root) {
        imageView = root.findViewById(AppResources.Id.chat_image);
        progressView = root.findViewById(AppResources.Id.progressBar);
    }

    @Override
    public void bind(T chatMessageItem) {
        // Items without a message id are skipped entirely, including the alpha update.
        if (chatMessageItem.getMessageId() == null){
            return;
        }

        Logger2.debug2(LOG_TAG, "Render thumbnail " + chatMessageItem.getMessageId());

        // Example: after a bind to id 12, binding 12 again with no failure loads nothing. Binding
        // 13, or binding 12 after onBitmapFailed, starts a new load.
        if (fileId == null || !fileId.equals(chatMessageItem.getMessageId()) || loadFailed) {

            // The earlier request aimed at this same target is cancelled first, so a late result
            // for the old id cannot overwrite the new image.
            if (fileId != null) {
                picasso.cancelRequest(this);
            }
            fileId = chatMessageItem.getMessageId();

            Logger2.debug2(LOG_TAG, "Load thumbnail " + chatMessageItem.getMessageId());
            Uri uri = ChatImageLoader.buildImageUri(fileId, XFile.FileType.THUMBNAIL);
            // The error drawable is what onBitmapFailed receives, and the injected transformation
            // is applied to the loaded bitmap.
            picasso.load(uri).error(AppResources.DrawableRes.image_load_error).transform(placeholder).into(this);
        } else {
            Logger2.debug2(LOG_TAG, "Not loading + " + chatMessageItem.getMessageId() + " " + chatMessageItem.getThumbnailFile());
        }

        MessageAlphaHelper.applySendingAlpha(imageView, chatMessageItem.getState2());
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom picassoLoadedFrom) {
        // The placeholder background set in onPrepareLoad is cleared once a bitmap arrives.
        imageView.setBackgroundResource(android.R.color.transparent);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        imageView.setImageDrawable(errorDrawable);
        // Makes the next bind request the same id again.
        loadFailed = true;
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Runs before the result arrives; it resets loadFailed so that a load in progress is not
        // treated as failed.
        imageView.setBackgroundResource(backgroundRes);
        imageView.setImageDrawable(placeHolderDrawable);
        loadFailed = false;
    }

    public interface ThumbnailItem {
        String getChatJid();

        /**
         * Also serves as the file id for the thumbnail URI built in bind.
         */
        Long getMessageId();

        ChatMessage.State getState2();

        XFile getThumbnailFile();
    }
}
