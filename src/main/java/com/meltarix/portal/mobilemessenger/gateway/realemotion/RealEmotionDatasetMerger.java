package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Merger of new real emotion configuration created to join with a local one.
 */
public final class RealEmotionDatasetMerger {

    private final RealEmotionStore store;
    private final RealEmotionPreviewCache previewCache;

    public RealEmotionDatasetMerger(RealEmotionStore store, RealEmotionPreviewCache previewCache) {
        this.store = store;
        this.previewCache = previewCache;
    }

    /**
     * Merge the dataset provided as argument with a local one.
     *
     * @param realEmotions - New dataset mapped to RealEmotion objects.
     */
    public final void merge(@Nonnull List<RealEmotion> realEmotions) {
        // Items are matched by realEmotionId. An empty store takes the whole new set. Otherwise,
        // stored ids missing from the new set are deleted together with their preview files, and
        // the rest go through applyChanges.
        final List<RealEmotion> currentRealEmotionList = store.getAll();
        if (currentRealEmotionList.isEmpty()) {
            // First sync? Store all items
            for (final RealEmotion re : realEmotions) {
                try {
                    // A failed download is only logged. The item is still stored, with no preview
                    // file path.
                    re.setPreviewFile(previewCache.downloadPreview(re.getPreviewUrl()));
                } catch (IOException e) {
                    Logger2.warn(e.getMessage());
                }
            }
            // The passed objects themselves are stored, including the preview paths set just
            // above.
            store.replaceAll(realEmotions);
        } else {
            // Set up RealEmotion objects in hashmaps
            final Map<String, RealEmotion> currentSet = indexById(currentRealEmotionList);
            final Map<String, RealEmotion> newSet = indexById(realEmotions);

            // List for items which will be deleted from store
            final List<RealEmotion> remainder = new ArrayList<>();
            // Run through old set and check if it is even in the new set
            // if not, then add it to the remainder set for deleting it from store
            for (final Map.Entry<String, RealEmotion> entry : currentSet.entrySet()) {
                // Ids present in both sets are left for applyChanges.
                if (!newSet.containsKey(entry.getKey())) {
                    remainder.add(entry.getValue());
                    // The preview file is removed before the row is deleted. A null path is
                    // ignored.
                    RealEmotionPreviewCache.deletePreviewFile(entry.getValue().getPreviewFile());
                }
            }

            // Delete items not any more existing in new set
            if (!remainder.isEmpty()) {
                // The store is not called when nothing is to be deleted.
                store.deleteAll(remainder);
            }

            // Apply updates and insertions
            applyChanges(newSet, currentSet);
        }
    }

    /**
     * HashMap indexing RealEmotions by there id.
     * @param list - List of RealEmotions to transform.
     * @return Hash indexing the objects.
     */
    private static Map<String, RealEmotion> indexById(List<RealEmotion> list) {
        final Map<String, RealEmotion> map = new HashMap<>(list.size());
        for (RealEmotion re : list) {
            // A repeated id overwrites the earlier entry, so duplicates collapse to the last one
            // in the list.
            map.put(re.getRealEmotionId(), re);
        }
        return map;
    }

    /**
     * Ids unknown locally get a preview and are collected in listForStore. Known ids are collected
     * in listForUpdate only when the new version is strictly greater, so an equal or lower version
     * leaves the stored item untouched.
     */
    private void applyChanges(Map<String, RealEmotion> newSet, Map<String, RealEmotion> currentSet) {
        final List<RealEmotion> listForStore = new ArrayList<>();
        final List<RealEmotion> listForUpdate = new ArrayList<>();
        for (final Map.Entry<String, RealEmotion> entry : newSet.entrySet()) {
            final RealEmotion currentEmotion = currentSet.get(entry.getKey());
            if (currentEmotion == null) {
                // not exists in local set
                try {
                    entry.getValue()
                            .setPreviewFile(previewCache.downloadPreview(entry.getValue()
                                    .getPreviewUrl()));
                } catch (IOException e) {
                    Logger2.warn(e.getMessage());
                }
                listForStore.add(entry.getValue());
            } else {
                // if version newer then update resources
                if (currentEmotion.getVersion() < entry.getValue().getVersion()) {
                    // The new object keeps the local id of the stored row it replaces.
                    entry.getValue().setId(currentEmotion.getId());
                    try {
                        // Remove the old preview file before downloading the new one
                        String oldPreviewPath = currentEmotion.getPreviewFile();
                        final String previewUrl = entry.getValue().getPreviewUrl();
                        // The old file is gone even if the download below fails. The item is
                        // queued for update in either case.
                        RealEmotionPreviewCache.deletePreviewFile(oldPreviewPath);
                        final String previewImagePath = previewCache.downloadPreview(previewUrl);
                        entry.getValue().setPreviewFile(previewImagePath);
                    } catch (IOException e) {
                        Logger2.warn("RealEmotionDatasetMerger", e.getMessage());
                    }
                    listForUpdate.add(entry.getValue());
                }
            }
        }
        // Each store call is skipped when its list is empty.
        if (!listForStore.isEmpty()) {
            store.replaceAll(listForStore);
        }
        if (!listForUpdate.isEmpty()) {
            store.insertAll(listForUpdate);
        }
    }
}
