package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.realemotion.HttpRealEmotionApi;
import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionApi;

import javax.inject.Provider;

/**
 * Supplies the RealEmotionApi as an HttpRealEmotionApi.
 */
public final class RealEmotionConfigFactory implements dagger.internal.Factory {
    private final RealEmotionModule module;

    private final Provider<d.x> scheduler;

    private RealEmotionConfigFactory(RealEmotionModule module,
                                     Provider<d.x> scheduler) {
        this.module = module;
        this.scheduler = scheduler;
    }

    @Override
    public final Object get() {
        // The config location is a fixed literal, not a resource, so changing it means editing
        // this line. A new com.google.a.e_2 is created for every instance.
        return (RealEmotionApi) dagger.internal.Preconditions.checkNotNull(
                new HttpRealEmotionApi(scheduler.get(),
                        "https://cdn.messenger.example/msngr/re/RE_config.json", new com.google.gson.Gson()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RealEmotionApi> create(RealEmotionModule module,
                                                 Provider<d.x> scheduler) {
        return new RealEmotionConfigFactory(module, scheduler);
    }
}
