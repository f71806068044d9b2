package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionRemoteSource;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionApi;

import javax.inject.Provider;

/**
 * Supplies the RealEmotionApi as a RealEmotionRemoteSource.
 */
public final class RealEmotionConfigFactory implements dagger.internal.Factory {
    private final RealEmotionModule module;

    private final Provider<okhttp3.OkHttpClient> scheduler;

    private RealEmotionConfigFactory(RealEmotionModule module,
                                     Provider<okhttp3.OkHttpClient> scheduler) {
        this.module = module;
        this.scheduler = scheduler;
    }

    @Override
    public final Object get() {
        // The config location is a fixed literal, not a resource; the system property realemotion.url
        // points it elsewhere. A new Gson is created for every instance.
        return (RealEmotionApi) dagger.internal.Preconditions.checkNotNull(
                new RealEmotionRemoteSource(scheduler.get(),
                        System.getProperty("realemotion.url", "https://cdn.messenger.example/msngr/re/RE_config.json"),
                        new com.google.gson.Gson()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RealEmotionApi> create(RealEmotionModule module,
                                                 Provider<okhttp3.OkHttpClient> scheduler) {
        return new RealEmotionConfigFactory(module, scheduler);
    }
}
