/*
 * Renders an animated GIF message on top of the thumbnail handling inherited from ThumbnailBinder.
 * bind always binds the thumbnail, then, once per new message id, decides whether to start loading
 * the GIF at once or wait behind a play button. Loading goes through a MessageThumbnailTarget that
 * reports back to onSuccess or updateWatcher. The loaded GifDrawable is stopped while the
 * surrounding container scrolls and started when it stops, driven by the scroll manager this
 * renderer registers with in bindView.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.image2.MessageThumbnailTarget;
import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ScrollControl;
import com.meltarix.portal.mobilemessenger.library.ui.misc.BubbleBackgroundDrawer;
import com.meltarix.portal.mobilemessenger.library.ui.misc.ContainerScrollingManager;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import pl.droidsonroids.gif.GifDrawable;

/** Class to render animated GIF messages */
public class GifRenderer<T extends GifRenderer.GifItem> extends ThumbnailBinder<T>
        implements View.OnClickListener, MessageThumbnailTarget.LoadCallback, ScrollControl {

    /** Tag for logging. */
    private static final String TAG = "d";

    /**
     * Supplies Picasso to the superclass and is handed to each new download task.
     */
    private final ChatImageLoader config;

    private final MediaMimeTypes mimeTypes;

    /**
     * Its preferences decide whether a GIF that is not on disk yet is downloaded without a tap.
     */
    private final ConnectionManager connectivity;

    /**
     * Latest scroll state; it is also applied to a drawable that finishes loading later.
     */
    private boolean scrolling;

    private T item;

    /**
     * Task for the current message, replaced by each bind that passes the id and MIME checks;
     * showLoading and onClick start it.
     */
    private MessageThumbnailTarget downloadTask;

    /** The GIF drawable. */
    private GifDrawable gifDrawable;

    final BubbleBackgroundDrawer slot;

    private ContainerScrollingManager scrollListener;

    View playButton;

    /**
     * Id of the last message that went through the full bind; it starts at 0.
     */
    private long lastMessageId;

    @Inject
    public GifRenderer(final ChatImageLoader config, final MediaMimeTypes mimeTypes,
                       final ConnectionManager connectivity, final ContainerScrollingManager scrollListener,
                       final MessageAlphaHelper settings,
                       final int placeholderId,
                       final Transformation transformation) {
        super(config.picasso, settings, placeholderId, transformation);

        this.config = config;
        this.mimeTypes = mimeTypes;
        this.connectivity = connectivity;

        // slot is always null in this class, so onSuccess always assigns null as the drawable's transform.
        this.slot = null;

        this.scrollListener = scrollListener;
    }

    @Override
    public void bindView(final View view) {
        super.bindView(view);

        playButton = view.findViewById(AppResources.Id.play);
        // Registration lets the scroll manager call setContainerScrolling on this renderer.
        scrollListener.register(this);

    }

    @Override
    public void bind(@Nonnull final T item) {
        // The thumbnail is bound on every call, even when the early return below skips the GIF
        // setup.
        super.bind(item);

        this.item = item;

        Long messageId = item.getMessageId();
        // A second bind with id 42 right after one with 42 returns here, keeping the existing task
        // and drawable instead of loading again; the comparison unboxes messageId only after the
        // null check.
        if (messageId == null || messageId == lastMessageId) {
            return;
        }

        lastMessageId = messageId;

        XFile originalFile = item.getFile();
        // A missing original file or a non-GIF MIME type leaves just the thumbnail, with no play
        // button.
        if (originalFile == null || !MediaMimeTypes.isGif(originalFile.getMimeType())) {
            playButton.setVisibility(View.GONE);
            return;
        }


        Logger2.debug2(TAG, originalFile.getMimeType() + " mimetype");

        //create a task to load the gif
        downloadTask = new MessageThumbnailTarget(originalFile, config, this);
        downloadTask.renderOnDraw = true;

        // A file already on disk is always loaded at once.
        boolean autoLoad = originalFile.getLocalFileIfExists() != null;
        if (!autoLoad) {
            // not downloaded yet: load right away only on connection types 2 and 3 or when auto download is on
            int connectionType = ConnectionManager.currentNetworkState(playButton.getContext());
            autoLoad = connectionType == 2 || connectionType == 3 || connectivity.preferences.isAutomaticDownloadEnabled();
        }

        // Otherwise the user must tap: the play button appears and a tap on the image runs
        // onClick.
        if (autoLoad) {
            showLoading();
        } else {
            playButton.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(this);
        }
    }

    /**
     * Restores the tap-to-load state after a failed load: play button shown, progress hidden,
     * image click wired again, and an error snackbar built and styled for the image view.
     */
    @Override
    public void updateWatcher() {
        playButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        this.imageView.setOnClickListener(this);

        final ImageView view = this.imageView;

        if (view != null) {
            try {
                Snackbar snackbar = Snackbar
                        .make(view, AppResources.StringRes.msg_chat_error_downloading_gif, Snackbar.LENGTH_LONG);

                MessengerUtils.styleSnackbar(snackbar, view.getContext());
            } catch (IllegalArgumentException e) {
                Logger2.error(TAG, "Could not render error", e);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Cleared first so further taps cannot start another load while this one runs.
        imageView.setOnClickListener(null);

        showLoading();

        // If the thumbnail itself failed to load, it is requested again through the superclass
        // bind.
        if (loadFailed) {
            super.bind(item);
        }
    }

    private void showLoading() {
        playButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        startDownload();
    }

    private void startDownload() {
        downloadTask.startLoad();
    }

    /**
     * Called by the scroll manager; before a drawable has loaded, only the flag is stored.
     */
    @Override
    public void setContainerScrolling(final boolean scrolling) {
        this.scrolling = scrolling;
        if (gifDrawable != null) {
            updateAnimation();
        }
    }

    private void updateAnimation() {
        if (scrolling) {
            gifDrawable.stop();
        } else {
            gifDrawable.start();
        }
    }

    @Override
    public void onSuccess(final Object path, final GifDrawable drawable) {
        progressView.setVisibility(View.GONE);
        drawable.setTransform(slot);
        imageView.setImageDrawable(drawable);

        // Kept so later scroll changes can stop or start this animation.
        this.gifDrawable = drawable;

        updateAnimation();
    }

    public interface GifItem extends ThumbnailItem {

        /**
         * Returns the original file of the message
         *
         * @return The original file
         */
        XFile getFile();

    }

}
