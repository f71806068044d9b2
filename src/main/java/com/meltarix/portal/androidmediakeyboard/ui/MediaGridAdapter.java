/*
 * Grid adapter that shows a list of Items as square thumbnails in a RecyclerView.
 * MediaPagerAdapter either hands it a category's items directly or, for the recents page,
 * registers it as the RecentsListener so each change is resolved back to Items through
 * ItemResolver. Taps are forwarded to clickListener, which must be set before any cell is tapped.
 */
package com.meltarix.portal.androidmediakeyboard.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.MediaKeyboardFragment;
import com.meltarix.portal.androidmediakeyboard.loader.ImageLoader;
import com.meltarix.portal.androidmediakeyboard.loader.ImageLoaderFactory;
import com.meltarix.portal.androidmediakeyboard.recents.RecentStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts grid data to a RecyclerView
 */
public final class MediaGridAdapter extends RecyclerView.Adapter implements RecentStore.RecentsListener {
  /**
   * Assigned by MediaPagerAdapter after construction; it receives a null category and fills in the
   * real one itself.
   */
  MediaKeyboardFragment.OnItemSelectedListener clickListener;

  private final List<Item> items = new ArrayList<>();
  private final ItemResolver pagerAdapter;

  public MediaGridAdapter(ItemResolver pagerAdapter) {
    this.pagerAdapter = pagerAdapter;
  }

  /**
   * The whole list is replaced: e.g. with 4 old and 6 new items, positions 0–3 are reported
   * removed, then 0–5 inserted, so the grid never sees stale positions.
   */
  public void setItems(List<Item> items) {
    int oldSize = this.items.size();
    this.items.clear();
    // notify the grid about the old range
    notifyItemRangeRemoved(0, oldSize);

    this.items.addAll(items);
    // notify the grid about the new range
    notifyItemRangeInserted(0, items.size());
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onRecentsChanged(List<RecentStore.RecentItem> items) {
    // The resolver caps the count and drops entries it cannot find, so the grid can end up shorter
    // than the recents list.
    setItems(pagerAdapter.resolve(items));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    // Cells are built in code as square image views rather than inflated from a layout.
    SquareImageView imageView = new SquareImageView(context);
    return new MediaViewHolder(imageView);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    MediaViewHolder holder = (MediaViewHolder) viewHolder;
    Item item = items.get(position);

    // A loader is chosen for each bind from the item's icon, so one grid can mix icon kinds.
    ImageLoader previewLoader =
        ImageLoaderFactory.loaderFor(item.icon, holder.thumbnail.getContext());
    holder.thumbnail.setImageDrawable(previewLoader.load(item.icon));
    // The item is captured per bind, so a reused cell reports its current item.
    holder.thumbnail.setOnClickListener(view -> clickListener.onItemSelected(null, item));
  }

  /**
   * Resolves recent items to backing {@link Item}s
   */
  interface ItemResolver {
    /**
     * Returns the items behind the given RecentItems
     */
    List<Item> resolve(List<RecentStore.RecentItem> recents);
  }

  static final class MediaViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumbnail;

    public MediaViewHolder(View view) {
      super(view);
      // The holder's view is always the SquareImageView made in onCreateViewHolder.
      thumbnail = (ImageView) view;
    }
  }

}
