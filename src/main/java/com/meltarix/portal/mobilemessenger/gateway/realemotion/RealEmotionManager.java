/*
 * Keeps the local real emotion store in step with the remote source. sync reads the local version,
 * asks the remote source for that version, and passes a differing response to the merger. It
 * records the new version only after merge returns, so if merge throws, the old version stays
 * stored. It then walks every stored item and re-downloads any preview file that is missing on
 * disk, writing each repaired item back one at a time.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class RealEmotionManager {

    public final RealEmotionStore realEmotionStore;

    final RealEmotionApi remoteSource;
    final RealEmotionDatasetMerger merger;
    final RealEmotionPreviewCache previewCache;

    public RealEmotionManager(RealEmotionStore realEmotionStore,
                              RealEmotionApi remoteSource,
                              RealEmotionDatasetMerger merger,
                              RealEmotionPreviewCache previewCache) {
        this.realEmotionStore = realEmotionStore;
        this.remoteSource = remoteSource;
        this.merger = merger;
        this.previewCache = previewCache;
    }

    /**
     * Synchronized on this manager so two concurrent syncs cannot interleave their reads and
     * writes of the store. Example: the store holds items at version 3 and the server reports 3,
     * so nothing is merged and only the preview check runs.
     */
    public synchronized final void sync() throws IOException {
        final int currentPackagesVersion;
        // An empty store counts as version 0 whatever version it last recorded, so an emptied
        // store asks as if it had never synced.
        if (realEmotionStore.getAll().size() == 0) {
            currentPackagesVersion = 0;
        } else {
            currentPackagesVersion = realEmotionStore.getVersion();
        }
        final RealEmotionsResponse response = remoteSource.fetchRealEmotions(currentPackagesVersion);
        Logger2.debug2("RealEmotionManager", "Received real emotions from backend, new version: "
                + response.version + ", size: " + response.realEmotions.size());
        if (response.version != currentPackagesVersion) {
            merger.merge(response.toRealEmotions());
            realEmotionStore.setVersion(response.version);
        }
        cleanupPreviews();
    }

    /**
     * Any IOException from a single download stops the loop and propagates out of sync, leaving
     * later items unrepaired until the next sync.
     */
    private void cleanupPreviews() throws IOException {
        List<RealEmotion> realEmotions = realEmotionStore.getAll();
        for (RealEmotion re : realEmotions) {
            if (re.getPreviewFile() == null
                    || !new File(re.getPreviewFile()).exists()) {
                // Preview file does not exists or random deletion in app cache dir
                re.setPreviewFile(previewCache.downloadPreview(re.getPreviewUrl()));
                realEmotionStore.insertAll(Collections.singletonList(re));
            }
        }
    }
}
