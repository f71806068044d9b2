/*
 * Returns the very CacheController instance the LibraryModule was constructed with.
 * LibraryModule.provideCacheController goes through this factory, so a module built with a null
 * controller fails here with a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.cache.CacheController;

public final class LibraryConfigValueFactory implements Factory {
  private final LibraryModule module;

  private LibraryConfigValueFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (CacheController) Preconditions.checkNotNull(module.config,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CacheController> create(LibraryModule module) {
    return new LibraryConfigValueFactory(module);
  }
}
