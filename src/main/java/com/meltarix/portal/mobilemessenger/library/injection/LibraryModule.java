/*
 * Binds the library's cache and listener types around one CacheController passed in at
 * construction. The instance methods read from that controller, partly by building factory classes
 * from this package and calling get on them at once. The three static methods create fixed default
 * listener implementations with no dependencies. They are marked @Singleton so a component of that
 * scope reuses one instance of each.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.android.lib.listeners.ErrorListener;
import com.meltarix.portal.android.lib.listeners.ExpiryListener;
import com.meltarix.portal.android.lib.listeners.ProgressListener;
import com.meltarix.portal.android.lib.listeners.RefreshListener;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.storage.BackgroundModule;
import com.meltarix.portal.mobilemessenger.library.storage.DefaultBindingModule;
import com.meltarix.portal.mobilemessenger.library.storage.DefaultLifecycleModule;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

@Module
public class LibraryModule {

    /**
     * Public because LibraryConfigFactory and LibraryEventFactory read this field directly.
     */
    public final CacheController config;

    public LibraryModule(final CacheController config) {
        this.config = config;
    }

    @Provides
    public final FileStorage getConfig() {
        return config.getFileStorage();
    }

    @Singleton
    @Provides
    public static ProgressListener provideLoader() {
        return new DefaultLifecycleModule();
    }

    @Singleton
    @Provides
    public static ErrorListener provideStore() {
        return new DefaultBindingModule();
    }

    @Singleton
    @Provides
    public static RefreshListener provideTracker() {
        return new BackgroundModule();
    }

    @Provides
    ResultHandler provideResultHandler() {
        return LibraryConfigFactory.create(this).get();
    }

    @Provides
    CacheController provideCacheController() {
        return LibraryConfigValueFactory.create(this).get();
    }

    /**
     * The provider is passed through unresolved; LibraryEventFactory calls it once per get.
     */
    @Provides
    ExpiryListener provideExpiryListener(Provider<CacheCleanupTask> cacheCleanupTask) {
        return LibraryEventFactory.create(this, cacheCleanupTask).get();
    }
}
