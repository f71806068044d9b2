/*
 * Builds a RealEmotionDatasetMerger from the RealEmotionStore and the RealEmotionPreviewCache.
 * Each get() resolves the store and then the preview cache, since Java evaluates constructor
 * arguments left to right, and passes both to a new merger.
 * RealEmotionModule.provideRealEmotionDatasetMerger uses this factory, and
 * RealEmotionGatewayFactory then hands the merger to RealEmotionManager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionDatasetMerger;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionPreviewCache;

import javax.inject.Provider;

public final class RealEmotionApiFactory implements dagger.internal.Factory {
    private final RealEmotionModule module;

    /**
     * Supplies the same store type that RealEmotionGatewayFactory passes to the manager.
     */
    private final Provider<RealEmotionStore> dataStore;

    /**
     * Supplies the RealEmotionPreviewCache, which RealEmotionModule builds through
     * RealEmotionRequestFactory.
     */
    private final Provider<RealEmotionPreviewCache> request;

    private RealEmotionApiFactory(RealEmotionModule module,
                                  Provider<RealEmotionStore> dataStore,
                                  Provider<RealEmotionPreviewCache> request) {
        this.module = module;
        this.dataStore = dataStore;
        this.request = request;
    }

    @Override
    public final Object get() {
        return (RealEmotionDatasetMerger) dagger.internal.Preconditions.checkNotNull(
                new RealEmotionDatasetMerger(dataStore.get(), request.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RealEmotionDatasetMerger> create(RealEmotionModule module,
                                                           Provider<RealEmotionStore> dataStore,
                                                           Provider<RealEmotionPreviewCache> request) {
        return new RealEmotionApiFactory(module, dataStore, request);
    }
}
