/*
 * Feeds GIF previews from an in-memory item list, optionally followed by one loading-more row at
 * the end. addItems appends items, clearItems removes them all, and setLoadingMore adds or removes
 * the footer. Each of these sends the matching range notification instead of a full refresh.
 * Preview rows bind through a GifPreviewViewHolder created for each holder, using the image loader
 * and whatever listener is set at that moment.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.GiphyItem;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.GifPreviewViewHolder;
import com.meltarix.portal.mobilemessenger.library.ui.chatbinders.ItemBinder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Simple recycler view adapter for GIF item display
 */

public class GiphyChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "g";

    static final class GiphyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created along with the holder. bindView attaches it to the row's views once, and bind is
         * then called for each item the holder shows.
         */
        final ItemBinder<GiphyItem> binder;

        GiphyViewHolder(View root, ItemBinder<GiphyItem> binder) {
            super(root);
            this.binder = binder;
            binder.bindView(root);
        }
    }

    public interface GiphyChooserListener extends GifPreviewViewHolder.GifClickListener {

    }

    public boolean loadingMore;
    @Nonnull
    private final ChatImageLoader giphyService;
    public final List<GiphyItem> items;
    /**
     * Read when preview holders are created, so only holders created after it is set pass it to
     * their binder.
     */
    public GiphyChooserListener listener;

    public GiphyChooserAdapter(@Nonnull ChatImageLoader giphyService) {
        super();
        this.giphyService = giphyService;
        this.items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case 0:
                View root = inflater
                        .inflate(AppResources.Layout2.view_giphychooser_item, parent, false);
                return new GiphyViewHolder(root,
                        new GifPreviewViewHolder(giphyService, listener));
            case 1:
                Logger2.debug2(TAG, "Creating loading more view");
                final View loadingMoreView = inflater
                        .inflate(AppResources.Layout2.view_loading_more, parent, false);
                // The footer needs no fields, so an anonymous holder around the inflated view is
                // enough.
                return new RecyclerView.ViewHolder(loadingMoreView) {

                };
            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While loadingMore is set, the footer is the last position; with 10 items it is position
        // 10 of 11.
        if (loadingMore && position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                GiphyViewHolder mediaHolder = (GiphyViewHolder) holder;
                GiphyItem item = items.get(position);
                mediaHolder.binder.bind(item);
                break;
            // Nothing is bound for the footer; execution falls through to the default break.
            case 1:
                Logger2.debug2(TAG, "Binding loading more view");
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingMore ? 1 : 0);
    }

    public void addItems(List<GiphyItem> item) {
        final int oldSize = items.size();
        items.addAll(item);
        // New items go after the existing ones. If the footer is showing, it moves down by the
        // inserted count.
        notifyItemRangeInserted(oldSize, item.size());
    }

    public void clearItems() {
        final int oldSize = items.size();
        items.clear();
        notifyItemRangeRemoved(0, oldSize);
    }

    public void setLoadingMore(boolean loadingMore) {
        // Returns early when the state is unchanged, so the footer is never inserted or removed
        // twice.
        if (this.loadingMore == loadingMore) {
            return;
        }
        Logger2.debug2(TAG, "Changing load more view state: " + loadingMore);
        // The count is taken before the flag changes. With 10 items and the footer shown it is 11,
        // so the footer at position 10 is removed; with the footer hidden it is 10, so the footer
        // is inserted at position 10.
        int loadingMoreViewPosition = getItemCount();
        boolean loadingMoreShown = this.loadingMore;
        this.loadingMore = loadingMore;
        if (loadingMoreShown) {
            notifyItemRemoved(loadingMoreViewPosition - 1);
        } else {
            notifyItemInserted(loadingMoreViewPosition);
        }
    }
}
