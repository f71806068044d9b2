/*
 * Supplies a GifDownloader: every get() calls the argument-free
 * LibraryModule2.provideGifDownloader and passes the result through Preconditions.checkNotNull, so
 * null becomes a NullPointerException; create() returns a new factory for the given module each
 * time.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.image2.GifDownloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryServiceFactory implements Factory<GifDownloader> {
  private final LibraryModule2 module;

  private LibraryServiceFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public GifDownloader get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideGifDownloader(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GifDownloader> create(LibraryModule2 module) {
    return new LibraryServiceFactory(module);
  }
}
