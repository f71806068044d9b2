/*
 * Supplies a PreviewCache that LibraryModule2.providePreviewCache builds around a Downloader. The
 * Downloader provider is stored at create() and asked for an instance only inside get(), once per
 * call, so creating this factory does not require a Downloader to exist yet. A null PreviewCache
 * raises a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.avatar.PreviewCache;
import com.meltarix.portal.ogparser.downloader.Downloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryLinkPreviewFactory implements Factory<PreviewCache> {
  private final LibraryModule2 module;

  private final Provider<Downloader> downloaderProvider;

  private LibraryLinkPreviewFactory(
      LibraryModule2 module, Provider<Downloader> downloaderProvider) {
    this.module = module;
    this.downloaderProvider = downloaderProvider;
  }

  @Override
  public PreviewCache get() {
    return Preconditions.checkNotNull(
        LibraryModule2.providePreviewCache(downloaderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PreviewCache> create(
      LibraryModule2 module, Provider<Downloader> downloaderProvider) {
    return new LibraryLinkPreviewFactory(module, downloaderProvider);
  }
}
