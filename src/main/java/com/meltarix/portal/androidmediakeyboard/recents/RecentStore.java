/*
 * Keeps per-account counts of how often media items were picked, persisted in SharedPreferences as
 * a string set under the key "recents". getRecents rebuilds RecentItem objects from that set, and
 * MediaPagerAdapter edits the counts and writes the set back through the public prefs field.
 * RecentItem identity ignores the count, so a freshly built item matches its stored entry. A
 * single RecentsListener can be told when the list changes.
 */
package com.meltarix.portal.androidmediakeyboard.recents;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stores item click counts
 */
public final class RecentStore {
  /**
   * The preferences file name embeds the account id, so each account keeps separate recents, e.g.
   * account "a1" uses "media_keyboard_a1".
   */
  public final SharedPreferences prefs;

  /**
   * Holds at most one listener; the pager points it at the visible recents grid and clears it when
   * that grid is destroyed.
   */
  public RecentsListener listener;

  public RecentStore(Context context, String accountId) {
    this.prefs = context.getSharedPreferences(
        String.format("media_keyboard_%s", accountId), Context.MODE_PRIVATE);
  }

  /**
   * Each call builds a new list from the stored set, whose order is not defined, so callers sort
   * with USAGE_ORDER; with nothing stored it returns an empty list.
   */
  public List<RecentItem> getRecents() {
    Set<String> stringRecents = prefs.getStringSet("recents", new HashSet<>());
    return parseItems(stringRecents);
  }

  private static List<RecentItem> parseItems(Collection<String> serialised) {
    List<RecentItem> items = new ArrayList<>(serialised.size());
    for (String raw : serialised) {
      // Entries have the "count,categoryId,itemId" shape written by toString, e.g. "3,food,apple"
      // gives count 3, category "food", item "apple".
      String[] fields = raw.split(",");
      items.add(new RecentItem(Integer.parseInt(fields[0]), fields[1], fields[2]));
    }
    return items;
  }

  /**
   * Notified about changes to recent items
   */
  public interface RecentsListener {
    /**
     * Recents have been modified
     * @param items the new recents
     */
    void onRecentsChanged(List<RecentItem> items);
  }

  public static final class RecentItem {
    /**
     * Sorts by descending count, so an item used 5 times comes before one used once.
     */
    public static final Comparator<RecentItem> USAGE_ORDER =
        (lhs, rhs) -> Integer.valueOf(rhs.count).compareTo(lhs.count);

    private int count;
    public final String categoryId, itemId;

    // returns the count before it is increased
    public static int incrementCount(RecentItem item) {
      // Post-increment: an item at count 2 returns 2 and is left at 3.
      return item.count++;
    }

    // first use of an item
    public static int initCount(RecentItem item) {
      item.count = 1;
      return 1;
    }

    private RecentItem(int count, String categoryId, String itemId) {
      this.count = count;
      this.categoryId = categoryId;
      this.itemId = itemId;
    }

    /**
     * Items made from a category and item start at count 0 until initCount sets them to 1.
     */
    private RecentItem(String categoryId, String itemId) {
      this(0, categoryId, itemId);
    }

    public RecentItem(Category category, Item item) {
      this(category.id, item.id);
    }

    /**
     * Only the two ids are compared, so an item with any count equals a stored entry for the same
     * category and item.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof RecentItem)) return false;

      RecentItem that = (RecentItem) o;
      return categoryId.equals(that.categoryId) && itemId.equals(that.itemId);
    }

    @Override
    public int hashCode() {
      int result = categoryId.hashCode();
      result = 31 * result + itemId.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return String.format(Locale.getDefault(), "%d,%s,%s", count, categoryId, itemId);
    }
  }
}
