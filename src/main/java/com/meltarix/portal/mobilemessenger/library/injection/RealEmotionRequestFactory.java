/*
 * Builds the RealEmotionPreviewCache from the app's FileStorage and the okhttp3.OkHttpClient.
 * get() resolves both providers, keeps only the storage's cache directory and constructs a new
 * preview cache. RealEmotionModule then feeds that cache to the dataset merger and to the manager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionPreviewCache;

import javax.inject.Provider;

public final class RealEmotionRequestFactory implements dagger.internal.Factory {
    private final RealEmotionModule module;

    /**
     * Supplies the FileStorage. A null storage would throw NullPointerException at getCacheDir(),
     * before any cache is built.
     */
    private final Provider<FileStorage> provider;

    /**
     * Supplies the HTTP client that becomes the preview cache's second constructor argument.
     */
    private final Provider<okhttp3.OkHttpClient> scheduler;

    private RealEmotionRequestFactory(RealEmotionModule module,
                                      Provider<FileStorage> provider,
                                      Provider<okhttp3.OkHttpClient> scheduler) {
        this.module = module;
        this.provider = provider;
        this.scheduler = scheduler;
    }

    @Override
    public final Object get() {
        // The locals fix the order: FileStorage is resolved before the okhttp3.OkHttpClient instance. Only the
        // storage's directory is passed on, not the FileStorage itself.
        FileStorage fileStorage = provider.get();
        okhttp3.OkHttpClient client = scheduler.get();
        return (RealEmotionPreviewCache) dagger.internal.Preconditions.checkNotNull(
                new RealEmotionPreviewCache(fileStorage.getCacheDir(), client),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RealEmotionPreviewCache> create(RealEmotionModule module,
                                                          Provider<FileStorage> provider, Provider<okhttp3.OkHttpClient> scheduler) {
        return new RealEmotionRequestFactory(module, provider, scheduler);
    }
}
