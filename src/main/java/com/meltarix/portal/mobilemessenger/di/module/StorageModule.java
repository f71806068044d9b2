/*
 * Overrides the library's cache clean-up task with the app's own, through StorageFactory.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to {@link StorageFactory}.
 */
@Module
public final class StorageModule {
    /**
     * Dependencies arrive as Providers, but StorageFactory.get resolves them at once.
     */
    @Provides
    CacheCleanupTask provideCacheCleanupTask(Provider<Context> context, Provider<CacheCleanupStep> cacheCleanupStep) {
        return StorageFactory.create(this, context, cacheCleanupStep).get();
    }
}
