/*
 * Builds the app's CacheCleanupTask as a StandaloneMainNavigator. It takes a context and a
 * CacheCleanupStep, both resolved from their providers on every get, so each call yields a new
 * task.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.standalone.StandaloneMainNavigator;

import javax.inject.Provider;

public final class StorageFactory implements dagger.internal.Factory<CacheCleanupTask> {
    private final StorageModule module;

    private final Provider<Context> contextProvider;

    /**
     * Holds the cleanup step passed as the navigator's second constructor argument.
     */
    private final Provider<CacheCleanupStep> cleanupStepProvider;

    private StorageFactory(StorageModule module, Provider<Context> contextProvider, Provider<CacheCleanupStep> cleanupStepProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.cleanupStepProvider = cleanupStepProvider;
    }

    @Override
    public CacheCleanupTask get() {
        // Resolves the context before the cleanup step, matching the constructor's argument order.
        return dagger.internal.Preconditions.checkNotNull(new StandaloneMainNavigator(contextProvider.get(), cleanupStepProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only entry point; the constructor is private.
     */
    public static dagger.internal.Factory<CacheCleanupTask> create(StorageModule module, Provider<Context> contextProvider, Provider<CacheCleanupStep> cleanupStepProvider) {
        return new StorageFactory(module, contextProvider, cleanupStepProvider);
    }
}
