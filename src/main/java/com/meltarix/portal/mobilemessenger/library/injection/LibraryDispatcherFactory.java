/*
 * Supplies a CacheManager that LibraryModule2.provideCacheManager builds from an Android Context
 * and a FileStorage. create() stores the two providers. Each get() resolves the Context, then the
 * FileStorage, and rejects a null result with a NullPointerException that carries the shown
 * message.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryDispatcherFactory implements Factory<CacheManager> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<FileStorage> fileStorageProvider;

  private LibraryDispatcherFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<FileStorage> fileStorageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.fileStorageProvider = fileStorageProvider;
  }

  @Override
  public CacheManager get() {
    // Nothing is cached in the factory, so each call reruns provideCacheManager with freshly
    // resolved dependencies.
    return Preconditions.checkNotNull(
        LibraryModule2.provideCacheManager(contextProvider.get(), fileStorageProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CacheManager> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<FileStorage> fileStorageProvider) {
    return new LibraryDispatcherFactory(module, contextProvider, fileStorageProvider);
  }
}
