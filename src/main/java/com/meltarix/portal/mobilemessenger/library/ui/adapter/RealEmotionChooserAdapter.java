/*
 * Presents the emotions list as an endless RecyclerView: the item count is Integer.MAX_VALUE
 * whenever the list is non-empty, and getEmotion folds each position back into the list. Each row
 * is created at a fixed size, with its bubble view wired to the shared emoji detector, image
 * loader and preview transformation. Binding only shows the emotion and routes overlay taps to the
 * click listener. The static helpers on the view holder drive the play button and the GIF load:
 * showPlayButton, then startLoading, and resetPlayButton to undo a load.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.misc.BubbleBackgroundDrawer;
import com.meltarix.portal.mobilemessenger.library.ui.view.PlayButton;
import com.meltarix.portal.mobilemessenger.library.ui.view.RealEmotionBubbleView;

import java.util.ArrayList;
import java.util.List;

public final class RealEmotionChooserAdapter extends RecyclerView.Adapter<RealEmotionChooserAdapter.RealEmotionViewHolder> {

    /**
     * Filled by callers; when it goes from empty to non-empty the count jumps from 0 to
     * Integer.MAX_VALUE, so a data-set change notification is needed.
     */
    public final List<RealEmotion> emotions;
    final View.OnClickListener clickListener;
    /**
     * Read only in onCreateViewHolder, so reassigning it affects only rows created afterwards.
     */
    public EmojiDetector emojiDetector;

    private final ChatImageLoader imagesDownloader;
    private final Transformation previewTransform;
    private final int itemWidth;
    private final int itemHeight;

    public RealEmotionChooserAdapter(ChatImageLoader imagesDownloader, EmojiDetector emojiDetector, Transformation previewTransform,
                                     View.OnClickListener clickListener, int itemWidth, int itemHeight) {
        this.imagesDownloader = imagesDownloader;
        this.previewTransform = previewTransform;
        this.clickListener = clickListener;
        this.emotions = new ArrayList<>();
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.emojiDetector = emojiDetector;
    }

    // Endless list: positions wrap around the available emotions.
    @Override
    public int getItemCount() {
        return (emotions.isEmpty()) ? 0 : Integer.MAX_VALUE;
    }

    /**
     * Passes the row's item view rather than the tapped overlay, so the click listener always
     * receives the row's root view.
     */
    private void onItemClick(RealEmotionViewHolder viewHolder, View v) {
        this.clickListener.onClick(viewHolder.itemView);
    }

    /**
     * Adapter positions are non-negative, so the modulo always lands in range; with 3 emotions,
     * position 7 gives 7 % 3 = 1, the second emotion.
     */
    public final RealEmotion getEmotion(int index) {
        if (emotions.isEmpty()) {
            throw new IndexOutOfBoundsException(
                    "Requesting item at position " + index + " in an empty list!");
        }
        int realIndex = index % emotions.size();
        return emotions.get(realIndex);
    }

    @Override
    public RealEmotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.Layout.row_real_emotion_chooser_item, parent, false);
        // Replaces the inflated layout params so every row takes the width and height given to the
        // constructor.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        RealEmotionViewHolder viewHolder = new RealEmotionViewHolder(itemView);

        Context context = parent.getContext();
        RealEmotionBubbleView bubbleView = viewHolder.bubble;
        bubbleView.setEmojiDetector(emojiDetector);
        bubbleView.setImagesDownloader(imagesDownloader);
        bubbleView.setPreviewOverlayTransformation(previewTransform);
        // GIFs do not start on bind; the full load begins only through startLoading.
        bubbleView.setAutoLoadGif(false);
        bubbleView.setGifListeners(
                new BubbleBackgroundDrawer(context, true),
                new BubbleBackgroundDrawer(context, true));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RealEmotionViewHolder holder, int position) {
        RealEmotion emotion = getEmotion(position);
        holder.bubble.showEmotion("", emotion);
        // The overlay is the tap target, not the item view itself.
        holder.overlay.setOnClickListener(v -> onItemClick(holder, v));
    }

    public static final class RealEmotionViewHolder extends RecyclerView.ViewHolder {
        public final RealEmotionBubbleView bubble;
        public final PlayButton playButton;
        final View overlay;
        /**
         * Set by startLoading and cleared only by resetPlayButton, not when loading finishes, so a
         * second startLoading on the same holder does nothing until a reset.
         */
        private boolean loading;

        RealEmotionViewHolder(View view) {
            super(view);
            this.bubble = view.findViewById(AppResources.Id.real_emotion_bubble);
            this.playButton = view.findViewById(AppResources.Id.play_button);
            this.overlay = view.findViewById(AppResources.Id.real_emotion_overlay);
        }

        /**
         * Each of the three helpers ignores a null holder.
         */
        public static void showPlayButton(RealEmotionViewHolder viewHolder) {
            if (viewHolder != null) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.playButton.setProgressEnabled(false);
            }
        }

        public static void startLoading(RealEmotionViewHolder viewHolder) {
            if (viewHolder != null && !viewHolder.loading) {
                viewHolder.loading = true;
                viewHolder.playButton.setProgressEnabled(true);
                // onAllLoaded hides the play button but leaves loading set.
                viewHolder.bubble.showRealEmotion(new RealEmotionBubbleView.LoadTracker() {
                    @Override
                    protected void onAllLoaded() {
                        viewHolder.playButton.setVisibility(View.GONE);
                    }
                });
            }
        }

        public static void resetPlayButton(RealEmotionViewHolder viewHolder) {
            if (viewHolder != null) {
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.playButton.setProgressEnabled(false);
                // Only a holder that started loading has its text restored through
                // applyExistingText and its flag cleared.
                if (viewHolder.loading) {
                    viewHolder.bubble.applyExistingText();
                    viewHolder.loading = false;
                }
            }
        }
    }
}
