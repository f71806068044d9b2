/*
 * Builds the ExpiryListener as a new SessionComponent that combines the module's CacheController
 * with a CacheCleanupTask from the injected provider. LibraryModule.provideExpiryListener creates
 * one of these factories per call and invokes get straight away, so each such call yields a
 * separate SessionComponent.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.listeners.ExpiryListener;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupTask;
import com.meltarix.portal.mobilemessenger.library.storage.SessionComponent;

import javax.inject.Provider;

public final class LibraryEventFactory implements Factory {
  private final LibraryModule module;

  private final Provider<CacheCleanupTask> cleanupTaskProvider;

  private LibraryEventFactory(LibraryModule module, Provider<CacheCleanupTask> cleanupTaskProvider) {
    this.module = module;
    this.cleanupTaskProvider = cleanupTaskProvider;
  }

  @Override
  public final Object get() {
    CacheCleanupTask cleanupTask = cleanupTaskProvider.get();
    // Config is final in LibraryModule, so every SessionComponent built from one module shares the
    // same controller.
    return (ExpiryListener) Preconditions.checkNotNull(new SessionComponent(module.config, cleanupTask),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExpiryListener> create(LibraryModule module,
      Provider<CacheCleanupTask> CacheCleanupTaskProvider) {
    return new LibraryEventFactory(module, CacheCleanupTaskProvider);
  }
}
