/*
 * Supplies a PictureSaver that combines the module's application context with a ChatImageLoader
 * and a TimeSource. The two providers are kept from create() and resolved inside get() in that
 * order, image loader first. Each get() runs the PictureSaver constructor again, so this factory
 * shares no instance between calls.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.avatar.PictureSaver;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Constructs PictureSaver directly and reads module.appContext instead of using a Context provider.
 * The module's context must be set before the first get().
 */
public final class LibraryNetworkFactory implements Factory<PictureSaver> {
  private final LibraryModule2 module;

  private final Provider<ChatImageLoader> imageLoaderProvider;

  private final Provider<TimeSource> timeSourceProvider;

  private LibraryNetworkFactory(
      LibraryModule2 module,
      Provider<ChatImageLoader> imageLoaderProvider,
      Provider<TimeSource> timeSourceProvider) {
    this.module = module;
    this.imageLoaderProvider = imageLoaderProvider;
    this.timeSourceProvider = timeSourceProvider;
  }

  @Override
  public PictureSaver get() {
    // A constructor call cannot produce null, so this check never throws; an exception thrown
    // inside the PictureSaver constructor reaches the caller of get() unchanged.
    return Preconditions.checkNotNull(
        new PictureSaver(module.appContext, imageLoaderProvider.get(), timeSourceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PictureSaver> create(
      LibraryModule2 module,
      Provider<ChatImageLoader> imageLoaderProvider,
      Provider<TimeSource> timeSourceProvider) {
    return new LibraryNetworkFactory(module, imageLoaderProvider, timeSourceProvider);
  }
}
