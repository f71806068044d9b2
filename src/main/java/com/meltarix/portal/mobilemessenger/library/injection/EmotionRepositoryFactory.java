/*
 * Turns a CacheCleanupStep into a CacheCleanupTask. ServiceBindingModule.provideCacheCleanupTask
 * calls create() and then get() straight away, and get() wraps the resolved step in a
 * CacheCleanerDelegate.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanerDelegate;

import javax.inject.Provider;

/**
 * Supplies a CacheCleanupTask backed by CacheCleanerDelegate.
 */
public final class EmotionRepositoryFactory implements dagger.internal.Factory {
    private final ServiceBindingModule module;

    /**
     * Resolved on every get(), so the step's own binding decides whether several delegates share
     * one CacheCleanupStep.
     */
    private final Provider<CacheCleanupStep> provider;

    private EmotionRepositoryFactory(ServiceBindingModule module,
                                     Provider<CacheCleanupStep> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // Each call builds a new CacheCleanerDelegate around a freshly resolved CacheCleanupStep.
        // Nothing in this factory caches the task.
        return (CacheCleanupTask) dagger.internal.Preconditions.checkNotNull(
                new CacheCleanerDelegate(provider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Static entry point; because the constructor is private, this is the only way to build the
     * factory.
     */
    public static dagger.internal.Factory<CacheCleanupTask> create(ServiceBindingModule module,
                                                   Provider<CacheCleanupStep> provider) {
        return new EmotionRepositoryFactory(module, provider);
    }
}
