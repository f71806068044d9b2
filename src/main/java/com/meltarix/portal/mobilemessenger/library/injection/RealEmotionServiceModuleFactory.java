/*
 * Produces a RealEmotionSyncJob from UserPreferences and the RealEmotionManager. get() resolves
 * both providers on each call and delegates to the static
 * RealEmotionModule.provideRealEmotionSyncJob, and the static method here does the same with
 * values already in hand. Unlike the other factories, its constructor is public and takes no
 * module.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.realemotion.RealEmotionManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionSyncJob;

import javax.inject.Provider;

public final class RealEmotionServiceModuleFactory implements dagger.internal.Factory {
    private Provider<UserPreferences> settings;

    private Provider<RealEmotionManager> gateway;

    public RealEmotionServiceModuleFactory(Provider<UserPreferences> settings,
            Provider<RealEmotionManager> gateway) {
        this.settings = settings;
        this.gateway = gateway;
    }

    @Override
    public final Object get() {
        return (RealEmotionSyncJob) dagger.internal.Preconditions.checkNotNull(
                RealEmotionModule.provideRealEmotionSyncJob(settings.get(), gateway.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Forwards to RealEmotionModule without the null check that get() applies.
     */
    public static RealEmotionSyncJob provideRealEmotionSyncJob(
            UserPreferences pref, RealEmotionManager realEmotionManager) {
        return RealEmotionModule.provideRealEmotionSyncJob(pref, realEmotionManager);
    }
}
