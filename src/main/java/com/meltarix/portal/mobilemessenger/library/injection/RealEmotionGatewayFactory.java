/*
 * Assembles the RealEmotionManager from four collaborators: the RealEmotionStore, the
 * RealEmotionApi remote source, the RealEmotionDatasetMerger and the RealEmotionPreviewCache. On
 * each call, get() resolves all four left to right, passes them by position to a new manager, and
 * then applies Dagger's null check. Its caller, RealEmotionModule.provideRealEmotionManager, is
 * annotated @Singleton, so Dagger keeps one manager per component while this factory itself caches
 * nothing.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionApi;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionDatasetMerger;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionPreviewCache;

import javax.inject.Provider;

public final class RealEmotionGatewayFactory implements dagger.internal.Factory {
    private final RealEmotionModule module;

    private final Provider<RealEmotionStore> dataStore;

    /**
     * Holds the RealEmotionApi built by RealEmotionConfigFactory; the field name does not follow
     * the type.
     */
    private final Provider<RealEmotionApi> config;

    /**
     * Holds the RealEmotionDatasetMerger built by RealEmotionApiFactory.
     */
    private final Provider<RealEmotionDatasetMerger> api;

    private final Provider<RealEmotionPreviewCache> request;

    private RealEmotionGatewayFactory(RealEmotionModule module,
                                      Provider<RealEmotionStore> dataStore,
                                      Provider<RealEmotionApi> config,
                                      Provider<RealEmotionDatasetMerger> api,
                                      Provider<RealEmotionPreviewCache> request) {
        this.module = module;
        this.dataStore = dataStore;
        this.config = config;
        this.api = api;
        this.request = request;
    }

    @Override
    public final Object get() {
        // Argument order is store, API, merger, preview cache, so the fields config and api fill
        // the second and third slots.
        return (RealEmotionManager) dagger.internal.Preconditions.checkNotNull(
                new RealEmotionManager(dataStore.get(), config.get(), api.get(), request.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RealEmotionManager> create(RealEmotionModule module,
                                                     Provider<RealEmotionStore> dataStore,
                                                     Provider<RealEmotionApi> config,
                                                     Provider<RealEmotionDatasetMerger> api,
                                                     Provider<RealEmotionPreviewCache> request) {
        return new RealEmotionGatewayFactory(module, dataStore, config, api, request);
    }
}
