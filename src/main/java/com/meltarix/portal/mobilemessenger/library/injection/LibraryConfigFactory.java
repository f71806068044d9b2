package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.cache.ResultHandler;

/**
 * Binding factory for the ResultHandler held by the module's CacheController.
 */
public final class LibraryConfigFactory implements d_2 {
  private final LibraryModule module;

  private LibraryConfigFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ResultHandler) h.a(module.config.getResultHandler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<ResultHandler> create(LibraryModule module) {
    return new LibraryConfigFactory(module);
  }
}
