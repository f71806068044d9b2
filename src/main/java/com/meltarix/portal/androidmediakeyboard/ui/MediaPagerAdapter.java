/*
 * Pager adapter that gives each category its own grid page and, when built with a RecentStore,
 * places a recents page first. It indexes every item by category and, for recents, by category id
 * and item id, so stored RecentItems can be resolved back to Items. Clicks on category pages
 * update the stored counts and refresh the recents grid through the store's listener. Grid views
 * removed from the pager are queued and reused with their adapters.
 */
package com.meltarix.portal.androidmediakeyboard.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.MediaKeyboardFragment;
import com.meltarix.portal.androidmediakeyboard.recents.RecentStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class MediaPagerAdapter extends PagerAdapter implements MediaGridAdapter.ItemResolver {
  private final List<Category> categories;
  private final int columns;
  final MediaKeyboardFragment.OnItemSelectedListener clickListener;
  private final int maxRecents;

  /**
   * Maps each item to its category, so a click can be reported with the category.
   */
  final SimpleArrayMap<Item, Category> itemCategories;
  /**
   * categoryId to itemId to Item; filled only when recents are enabled, otherwise resolve finds
   * nothing.
   */
  private final SimpleArrayMap<String, SimpleArrayMap<String, Item>> itemIndex;
  private final boolean recentsEnabled;
  final RecentStore recentStore;
  private Queue<RecyclerView> recycledViews;

  public MediaPagerAdapter(List<Category> categories, int columns,
                           MediaKeyboardFragment.OnItemSelectedListener clickListener) {
    // A maxRecents of -1 means no limit in clampedRecentCount.
    this(categories, columns, false, null, -1, clickListener);
  }

  public MediaPagerAdapter(
      List<Category> categories, int columns, RecentStore recents, int maxRecents,
      MediaKeyboardFragment.OnItemSelectedListener clickListener) {
    this(categories, columns, true, recents, maxRecents, clickListener);
  }

  private MediaPagerAdapter(
      List<Category> categories, int columns, boolean recentsEnabled, RecentStore recentStore,
      int maxRecents, MediaKeyboardFragment.OnItemSelectedListener clickListener) {
    this.categories = new ArrayList<>(categories);
    this.columns = columns;
    this.recentsEnabled = recentsEnabled;
    this.recentStore = recentStore;
    this.maxRecents = maxRecents;
    this.clickListener = clickListener;

    itemCategories = new SimpleArrayMap<>();
    itemIndex = new SimpleArrayMap<>();
    indexItems();

    recycledViews = new LinkedList<>();
  }

  /**
   * An item id repeated within one category keeps only the later item in itemIndex.
   */
  private void indexItems() {
    for (Category category : categories) {
      for (Item item : category.items) {
        itemCategories.put(item, category);

        if (recentsEnabled) {
          SimpleArrayMap<String, Item> categoryItems = itemIndex.get(category.id);
          if (categoryItems == null) {
            categoryItems = new SimpleArrayMap<>();
            itemIndex.put(category.id, categoryItems);
          }
          categoryItems.put(item.id, item);
        }
      }
    }
  }

  @Override
  public Object instantiateItem(ViewGroup collection, int position) {
    // A reused grid keeps its layout manager and adapter, so only its items and listener are reset
    // below.
    RecyclerView gridView = recycledViews.poll();
    if (gridView == null) {
      Context context = collection.getContext();
      gridView = new RecyclerView(context);
      gridView.setLayoutParams(new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      gridView.setLayoutManager(new GridLayoutManager(context, columns));
    }

    MediaGridAdapter gridAdapter = (MediaGridAdapter) gridView.getAdapter();
    if (gridAdapter == null) {
      gridAdapter = new MediaGridAdapter(this);
      gridView.setAdapter(gridAdapter);
    }

    // With recents enabled, page 0 is recents and categories shift by one, so position 3 shows
    // categories.get(2).
    if (recentsEnabled && position == 0) {
      // if we have recents enabled then first page is recents
      List<RecentStore.RecentItem> recents = recentStore.getRecents();
      Collections.sort(recents, RecentStore.RecentItem.USAGE_ORDER);
      gridAdapter.setItems(resolve(recents));

      // false means picks made on the recents page do not change stored counts.
      gridAdapter.clickListener = createClickListener(false);
      // Registering this grid lets clicks on category pages refresh it while it is shown.
      recentStore.listener = gridAdapter;
    } else {
      Category category = categories.get(recentsEnabled ? position - 1 : position);
      gridAdapter.setItems(category.items);
      gridAdapter.clickListener = createClickListener(true);
    }

    collection.addView(gridView);
    return gridView;
  }

  @Override
  public List<Item> resolve(List<RecentStore.RecentItem> recent) {
    List<Item> resolved = new ArrayList<>();

    // The cap is applied before unknown entries are skipped, so fewer than maxRecents items can
    // come back.
    int count = clampedRecentCount(recent);
    for (int i = 0; i < count; i++) {
      RecentStore.RecentItem item = recent.get(i);
      SimpleArrayMap<String, Item> categoryItems = itemIndex.get(item.categoryId);
      Item resolvedItem = categoryItems != null ? categoryItems.get(item.itemId) : null;
      if (resolvedItem != null) resolved.add(resolvedItem);
    }

    return resolved;
  }

  private int clampedRecentCount(List<RecentStore.RecentItem> recents) {
    // E.g. maxRecents 8 with 20 recents gives 8; zero or negative returns all 20.
    return maxRecents > 0
        ? Math.min(maxRecents, recents.size())
        : recents.size();
  }

  private MediaKeyboardFragment.OnItemSelectedListener createClickListener(boolean notifyRecents) {
    // The category passed in is ignored and looked up from itemCategories instead.
    return (ignored, itemSelected) -> {
      Category itemCategory = itemCategories.get(itemSelected);

      clickListener.onItemSelected(itemCategory, itemSelected);
      if (recentStore != null && notifyRecents) {
        List<RecentStore.RecentItem> recents = recentStore.getRecents();
        RecentStore.RecentItem selected = new RecentStore.RecentItem(itemCategory, itemSelected);
        boolean found = false;
        // Equality uses only the ids, so this finds the stored entry whatever its count; a first
        // pick is added with count 1.
        for (RecentStore.RecentItem recent : recents) {
          if (recent.equals(selected)) {
            RecentStore.RecentItem.incrementCount(recent);
            found = true;
            break;
          }
        }
        if (!found) {
          RecentStore.RecentItem.initCount(selected);
          recents.add(selected);
        }

        // The whole set is rebuilt and written on each click; apply() saves in the background.
        Set<String> storableRecents = new HashSet<>();
        for (RecentStore.RecentItem recent : recents) {
          storableRecents.add(recent.toString());
        }
        recentStore.prefs.edit().putStringSet("recents", storableRecents).apply();

        if (recentStore.listener != null) {
          // Sorting before notifying keeps the recents grid in most-used-first order.
          Collections.sort(recents, RecentStore.RecentItem.USAGE_ORDER);
          recentStore.listener.onRecentsChanged(recents);
        }
      }
    };
  }

  // removes a page and keeps its grid for reuse
  @Override
  public void destroyItem(ViewGroup collection, int position, Object view) {
    RecyclerView gridView = (RecyclerView) view;
    MediaGridAdapter gridAdapter = (MediaGridAdapter) gridView.getAdapter();

    // Clearing the listener stops a grid that is off the pager from receiving updates.
    if (recentStore != null && recentStore.listener == gridAdapter) {
      recentStore.listener = null;
    }

    collection.removeView(gridView);
    // Stored for the next instantiateItem call to poll.
    recycledViews.offer(gridView);
  }

  @Override
  public int getCount() {
    return recentsEnabled
        ? categories.size() + 1
        : categories.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object o) {
    // instantiateItem returns the grid view itself as the page key.
    return view == o;
  }
}
