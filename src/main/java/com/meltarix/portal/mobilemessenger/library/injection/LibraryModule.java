package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.android.lib.listeners.ErrorListener;
import com.meltarix.portal.android.lib.listeners.ProgressListener;
import com.meltarix.portal.android.lib.listeners.RefreshListener;
import com.meltarix.portal.mobilemessenger.library.storage.BackgroundModule;
import com.meltarix.portal.mobilemessenger.library.storage.DefaultBindingModule;
import com.meltarix.portal.mobilemessenger.library.storage.DefaultLifecycleModule;

import javax.inject.Singleton;

/**
 * Holds the CacheController given at construction and derives the cache and listener bindings from
 * it.
 */
public class LibraryModule {

    public final CacheController config;

    public LibraryModule(final CacheController config) {
        this.config = config;
    }

    /**
     * Asks config for its file storage on each call instead of keeping a copy.
     */
    public final FileStorage getConfig() {
        return config.getFileStorage();
    }

    @Singleton
    public static ProgressListener provideLoader() {
        return new DefaultLifecycleModule();
    }

    @Singleton
    public static ErrorListener provideStore() {
        return new DefaultBindingModule();
    }

    @Singleton
    public static RefreshListener provideTracker() {
        return new BackgroundModule();
    }
}
