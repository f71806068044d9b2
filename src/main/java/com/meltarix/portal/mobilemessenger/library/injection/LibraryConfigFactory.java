/*
 * Hands out the ResultHandler held by the LibraryModule's CacheController, read from module.config
 * on every get call rather than cached. LibraryModule.provideResultHandler builds one of these
 * factories and calls get at once.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.cache.ResultHandler;

public final class LibraryConfigFactory implements Factory {
  private final LibraryModule module;

  private LibraryConfigFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ResultHandler) Preconditions.checkNotNull(module.config.getResultHandler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ResultHandler> create(LibraryModule module) {
    return new LibraryConfigFactory(module);
  }
}
