/*
 * Wires the RealEmotion feature into Dagger. Each non-static provides method hands this module and
 * its injected providers to the matching factory's create() and calls get() straight away; the
 * static method builds the sync job directly. FileStorage and OkHttpClient feed the preview cache,
 * the store and preview cache feed the merger, and those plus the API feed the singleton
 * RealEmotionManager. The sync job then receives that manager together with UserPreferences.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.data.RealEmotionStore;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionApi;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionDatasetMerger;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionPreviewCache;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionSyncJob;

import okhttp3.OkHttpClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Module to bind classes for RealEmotions.
 */
@Module
public final class RealEmotionModule {
    /**
     * Static, so RealEmotionServiceModuleFactory can call it without a module instance.
     */
    @Provides
    static RealEmotionSyncJob provideRealEmotionSyncJob(UserPreferences pref,
                                                        RealEmotionManager realEmotionManager) {
        return new RealEmotionSyncJob(pref, realEmotionManager);
    }

    @Provides
    RealEmotionDatasetMerger provideRealEmotionDatasetMerger(Provider<RealEmotionStore> store,
            Provider<RealEmotionPreviewCache> previewCache) {
        return RealEmotionApiFactory.create(this, store, previewCache).get();
    }

    @Provides
    RealEmotionApi provideRealEmotionApi(Provider<OkHttpClient> client) {
        return RealEmotionConfigFactory.create(this, client).get();
    }

    @Provides
    @Singleton
    RealEmotionManager provideRealEmotionManager(Provider<RealEmotionStore> store, Provider<RealEmotionApi> api,
            Provider<RealEmotionDatasetMerger> merger, Provider<RealEmotionPreviewCache> previewCache) {
        return RealEmotionGatewayFactory.create(this, store, api, merger, previewCache).get();
    }

    @Provides
    RealEmotionPreviewCache provideRealEmotionPreviewCache(Provider<FileStorage> fileStorage,
            Provider<OkHttpClient> client) {
        return RealEmotionRequestFactory.create(this, fileStorage, client).get();
    }
}
