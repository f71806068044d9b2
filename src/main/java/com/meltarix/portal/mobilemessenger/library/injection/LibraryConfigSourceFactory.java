package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.cache.FileStorage;

/**
 * Binding factory for the FileStorage returned by LibraryModule.getConfig.
 */
public final class LibraryConfigSourceFactory implements d_2 {
  private final LibraryModule module;

  private LibraryConfigSourceFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (FileStorage) h.a(module.getConfig(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<FileStorage> create(LibraryModule module) {
    return new LibraryConfigSourceFactory(module);
  }
}
