/*
 * Returns the FileStorage of the module's CacheController by calling LibraryModule.getConfig on
 * each get, caching nothing itself. A null storage is turned into a NullPointerException instead
 * of being returned.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.cache.FileStorage;

public final class LibraryConfigSourceFactory implements Factory {
  private final LibraryModule module;

  private LibraryConfigSourceFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (FileStorage) Preconditions.checkNotNull(module.getConfig(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FileStorage> create(LibraryModule module) {
    return new LibraryConfigSourceFactory(module);
  }
}
