/*
 * Supplies the image/png ThumbnailExtractor through ImageCacheModule.createFileCache. That method
 * builds an ImageThumbnailExtractor from a Context, CryptoHelper, CacheManager and the picasso
 * field of a ChatImageLoader. Get draws the four arguments from providers in order and throws if
 * the result is null; the static create accepts them directly and skips the check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import javax.inject.Provider;

public final class ImageCacheFileFactory implements Factory {
  private Provider<Context> contextProvider;

  private Provider<CryptoHelper> cryptoProvider;

  private Provider<CacheManager> cacheManagerProvider;

  /**
   * Only the loader's picasso field reaches the extractor; the loader object itself is not kept by
   * it.
   */
  private Provider<ChatImageLoader> chatImageLoaderProvider;

  public ImageCacheFileFactory(Provider<Context> contextProvider,
      Provider<CryptoHelper> cryptoProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<ChatImageLoader> chatImageLoaderProvider) {
    this.contextProvider = contextProvider;
    this.cryptoProvider = cryptoProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.chatImageLoaderProvider = chatImageLoaderProvider;
  }

  @Override
  public final Object get() {
    return (ThumbnailExtractor) Preconditions.checkNotNull(ImageCacheModule.createFileCache(contextProvider.get(), cryptoProvider.get(), cacheManagerProvider.get(), chatImageLoaderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns a fresh extractor on every call, because createFileCache constructs a new one each
   * time.
   */
  public static ThumbnailExtractor create(Context context, CryptoHelper crypto, CacheManager manager,
      ChatImageLoader loader) {
    return ImageCacheModule.createFileCache(context, crypto, manager, loader);
  }
}
