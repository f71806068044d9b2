/*
 * Exposes CacheCleanupTask to Dagger by passing the CacheCleanupStep provider to
 * EmotionRepositoryFactory and calling its get() at once, which yields a new CacheCleanerDelegate
 * per injection.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to {@link EmotionRepositoryFactory}.
 */
@Module
public final class ServiceBindingModule {
    @Provides
    CacheCleanupTask provideCacheCleanupTask(Provider<CacheCleanupStep> cacheCleanupStep) {
        return EmotionRepositoryFactory.create(this, cacheCleanupStep).get();
    }
}
