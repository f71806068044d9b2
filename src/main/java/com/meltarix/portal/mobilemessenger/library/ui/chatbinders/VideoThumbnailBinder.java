/*
 * Adds video controls on top of the thumbnail loading inherited from ThumbnailBinder. bind first
 * runs the parent load. It then asks the weakly held adapter listener whether the original video
 * file exists and whether the message is selected, and from that shows either a progress view or a
 * play icon. The play icon and the thumbnail share one click listener; it retries the thumbnail
 * load after a failure, then reports the message id to the listener.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;
import android.widget.ImageView;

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

public class VideoThumbnailBinder<T extends VideoThumbnailBinder.VideoItem> extends ThumbnailBinder<T> {

    private static final String logTag = "r";

    WeakReference<ChatMessageAdapter.ChatAdapterListener> weakListener;

    private ImageView playIcon;
    private View progressView2;
    /**
     * Last item bound; the click handler uses it to rerun the parent bind.
     */
    private T currentItem;

    @Inject
    public VideoThumbnailBinder(final WeakReference<ChatMessageAdapter.ChatAdapterListener> weakListener,
                         final MessageAlphaHelper alphaHelper,
                         final Picasso picasso,
                         final int backgroundRes,
                         final Transformation placeholder) {
        super(picasso, alphaHelper, backgroundRes, placeholder);
        this.weakListener = weakListener;
    }

    @Override
    public final void bindView(View root) {
        super.bindView(root);
        playIcon = root.findViewById(AppResources.Id.play);
        progressView2 = root.findViewById(AppResources.Id.progressVideo);
    }

    @Override
    public final void bind(final T item) {
        super.bind(item);
        currentItem = item;

        final ChatMessage chatMessage = item.getChatMessage();
        XFile originalVideo = chatMessage.getOriginalFile();
        // Without an original file, neither the play icon nor the progress view is shown, and no
        // new click listener is set, so listeners from an earlier bind of a recycled row stay in
        // place.
        if(originalVideo == null){
            playIcon.setVisibility(View.GONE);
            progressView2.setVisibility(View.GONE);
            return;
        }
        boolean originalFileExists = false;
        try {
            // An IOException counts as the file not being there yet, and so does a null return.
            originalFileExists = weakListener.get().getMessageFile(chatMessage, XFile.FileType.ORIGINAL) != null;
        } catch (IOException e) {
            Logger2.debug2(logTag, "We don't have original video file yet");
        }
        // Progress shows when the message is SENDING, IN_PROGRESS or selected, and only while the
        // original file is absent. Example: SENDING with the file present gives the play icon; any
        // other state, with the message selected and no file, gives progress.
        boolean showProgress = ((item.getState2() == ChatMessage.State.SENDING || item.getState2() == ChatMessage.State.IN_PROGRESS)
                || weakListener.get().isMessageSelected(item.getMessageId())) && !originalFileExists;
        progressView2.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        playIcon.setVisibility(showProgress ? View.GONE : View.VISIBLE);

        playIcon.setImageResource(AppResources.DrawableRes.ic_play);
        final View.OnClickListener playClickListener = (v) -> onPlayClick(item, v);
        playIcon.setOnClickListener(playClickListener);
        imageView.setOnClickListener(playClickListener);

        Logger2.debug2(logTag, "Render video available " + originalFileExists + " progress " + showProgress + " id " + item.getMessageId());
    }

    /**
     * If the last thumbnail load failed, the parent bind reruns for the current item, and that
     * restarts the load because loadFailed is set. Then onMessageRemoved is called on the listener
     * with the clicked item's id.
     */
    private void onPlayClick(final T item, final View v) {
        if (loadFailed) {
            super.bind(currentItem);
        }
        weakListener.get().onMessageRemoved(item.getMessageId());
    }

    /**
     * Redeclares getState2 from ThumbnailItem with the same type.
     */
    public interface VideoItem extends ThumbnailItem {
        ChatMessage getChatMessage();

        @Override
        ChatMessage.State getState2();
    }
}
