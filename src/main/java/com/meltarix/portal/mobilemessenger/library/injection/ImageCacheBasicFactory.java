/*
 * Produces the ThumbnailExtractor that ImageCacheModule.createBasicCache builds from a Context,
 * CryptoHelper and CacheManager. There are two paths: get pulls each argument from its provider,
 * while the static create takes them directly. Here create returns the extractor itself, not a
 * factory, and the constructor is public.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;

import javax.inject.Provider;

public final class ImageCacheBasicFactory implements Factory {
  private Provider<Context> contextProvider;

  private Provider<CryptoHelper> cryptoProvider;

  private Provider<CacheManager> cacheManagerProvider;

  public ImageCacheBasicFactory(Provider<Context> contextProvider,
      Provider<CryptoHelper> cryptoProvider,
      Provider<CacheManager> cacheManagerProvider) {
    this.contextProvider = contextProvider;
    this.cryptoProvider = cryptoProvider;
    this.cacheManagerProvider = cacheManagerProvider;
  }

  @Override
  public final Object get() {
    // The providers are called left to right, context first, before createBasicCache runs. A null
    // extractor turns into a NullPointerException.
    return (ThumbnailExtractor) Preconditions.checkNotNull(ImageCacheModule.createBasicCache(contextProvider.get(), cryptoProvider.get(), cacheManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Bypasses the providers and the null check, returning whatever createBasicCache returns.
   */
  public static ThumbnailExtractor create(Context context, CryptoHelper crypto, CacheManager manager) {
    return ImageCacheModule.createBasicCache(context, crypto, manager);
  }
}
