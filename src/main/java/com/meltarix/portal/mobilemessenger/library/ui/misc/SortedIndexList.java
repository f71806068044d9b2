/*
 * Merges updates into a sorted list while keeping a map from each element's long key to its
 * position. In merge, a new element whose key is already indexed replaces the element at that
 * position, and any other keyed element is appended. Removed elements are then dropped, the result
 * is sorted by natural order, and the index is rewritten to the final positions. The index is
 * built lazily and checked against the passed list on every call, so a caller may pass a list the
 * index does not match. partitionPinned is a separate helper that splits elements by the Pinnable
 * flag.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import rx.functions.Func1;

public class SortedIndexList<E extends Comparable<E>> {

    private static final String logTag = "h";


    /**
     * Maps each key to its position in the last merged list; it stays null until the first merge.
     */
    private androidx.collection.LongSparseArray<Integer> keyIndex;
    /**
     * The function may return null. Such elements are never indexed, and new elements with a null
     * key are dropped by merge.
     */
    private final Func1<E, Long> keyFunc;

    public SortedIndexList(Func1<E, Long> keyFunc) {
        this.keyFunc = keyFunc;
    }

    /**
     * Pinnable elements whose isDeleted is true go to rawElementsPinned. Everything else, including
     * elements that are not Pinnable, goes to rawElementsUnpinned. Input order is kept.
     */
    static <E> void partitionPinned(List<E> elements, List<E> rawElementsUnpinned, List<E> rawElementsPinned) {
        for (E element : elements) {
            if (element instanceof Pinnable && ((Pinnable)element).isDeleted()) {
                rawElementsPinned.add(element);
            } else {
                rawElementsUnpinned.add(element);
            }
        }
    }

    final List<E> merge(final List<E> current, final List<E> newElements, final List<E> removedElements) {
        // The index is created lazily. It is rebuilt from current when any non-null key of current
        // is missing from keyIndex or is indexed at a different position, or when keyIndex holds
        // keys that current lacks.
        boolean needRebuild = (keyIndex == null);
        if (!needRebuild) {
            int keyCount = 0;
            for (int i = 0; i < current.size(); ++i) {
                Long k = keyFunc.call(current.get(i));
                Integer pos = (k == null) ? null : keyIndex.get(k);

                if (k != null && (pos == null || pos != i)) {
                    needRebuild = true;
                    break;
                }
                if (k != null) {
                    keyCount++;
                }
            }
            needRebuild = needRebuild || keyCount != keyIndex.size();
        }
        if (needRebuild) {
            Logger2.debug2(logTag, "Creating index from " + current.size() + " items");

            keyIndex = new androidx.collection.LongSparseArray<>(current.size());

            for (int i = 0; i < current.size(); ++i) {
                Long key2Compare = keyFunc.call(current.get(i));
                if (key2Compare != null) {
                    keyIndex.put(key2Compare, i);
                }
            }
        }

        // Replacements run before any removal and additions only append, so positions taken from
        // the index still point at the right slots during this loop.
        final List<E> result = new LinkedList<>(current);
        for (E e : newElements) {
            Long key = keyFunc.call(e);
            if (key != null) {
                // For example, current [A(5), B(7)] with new [B'(7), C(9)] gives [A, B', C] before
                // sorting. Two new elements with the same unindexed key are both appended, because
                // the index is not updated inside the loop.
                Integer index = keyIndex.get(key, null);

                if (index != null) {
                    result.set(index, e);
                } else {
                    result.add(e);
                }
            }
        }

        // removeAll matches by equals and drops every equal occurrence, whatever the key.
        result.removeAll(removedElements);

        // Collections.sort uses compareTo and is stable, so elements that compare equal keep their
        // merged order.
        Collections.sort(result);

        updateIndex(result, removedElements);

        Logger2.debug2(logTag, "Returning a total of " + result.size() + " items");
        // The result is a fresh ArrayList; none of the argument lists is modified.
        return new ArrayList<>(result);
    }

    /**
     * Positions are written first and keys of removed elements deleted after. If a removed element
     * shares a key with a survivor, that key disappears from the index, and the next merge's
     * validation then forces a rebuild.
     */
    private void updateIndex(final List<E> result, final List<E> removedElements) {
        for (int i = 0; i < result.size(); ++i) {
            Long key2Compare = keyFunc.call(result.get(i));
            if (key2Compare != null) {
                keyIndex.put(key2Compare, i);
            }
        }

        for (E removed : removedElements) {
            Long key2Compare = keyFunc.call(removed);
            if (key2Compare != null) {
                keyIndex.remove(key2Compare);
            }
        }
    }


    /**
     * partitionPinned sends elements reporting isDeleted() true to its pinned list.
     */
    public interface Pinnable {
        boolean isDeleted();
    }
}
