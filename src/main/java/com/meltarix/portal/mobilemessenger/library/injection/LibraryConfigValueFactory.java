package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.cache.CacheController;

/**
 * Hands out the module's own CacheController, so every call returns that same object.
 */
public final class LibraryConfigValueFactory implements d_2 {
  private final LibraryModule module;

  private LibraryConfigValueFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (CacheController) h.a(module.config,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<CacheController> create(LibraryModule module) {
    return new LibraryConfigValueFactory(module);
  }
}
