/*
 * Supplies a Downloader by calling the argument-free LibraryModule2.provideDownloader on each
 * get(), failing with a NullPointerException if it returns null; create() wraps the given module
 * in a new factory on every call.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.ogparser.downloader.Downloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DownloaderFactory implements Factory<Downloader> {
  private final LibraryModule2 module;

  private DownloaderFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public Downloader get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideDownloader(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Downloader> create(LibraryModule2 module) {
    return new DownloaderFactory(module);
  }
}
