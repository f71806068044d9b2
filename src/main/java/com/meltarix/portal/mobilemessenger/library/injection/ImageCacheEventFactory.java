/*
 * Supplies the video/mp4 ThumbnailExtractor from ImageCacheModule.createEventCache, which needs an
 * EventBus on top of the Context, CryptoHelper and CacheManager. Get resolves all four from
 * providers and rejects a null result. The static create takes the four values directly and
 * returns the extractor without that check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import org.greenrobot.eventbus.EventBus;

import javax.inject.Provider;

public final class ImageCacheEventFactory implements Factory {
  private Provider<Context> contextProvider;

  private Provider<CryptoHelper> cryptoProvider;

  private Provider<CacheManager> cacheManagerProvider;

  /**
   * Supplies the bus handed to the video extractor. This is the only image-cache factory in the
   * package that takes one.
   */
  private Provider<EventBus> eventBusProvider;

  public ImageCacheEventFactory(Provider<Context> contextProvider,
      Provider<CryptoHelper> cryptoProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<EventBus> eventBusProvider) {
    this.contextProvider = contextProvider;
    this.cryptoProvider = cryptoProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public final Object get() {
    // Arguments resolve in parameter order, so the EventBus provider is called last, after
    // context, crypto and cache manager.
    return (ThumbnailExtractor) Preconditions.checkNotNull(ImageCacheModule.createEventCache(contextProvider.get(), cryptoProvider.get(), cacheManagerProvider.get(), eventBusProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ThumbnailExtractor create(Context context, CryptoHelper crypto, CacheManager manager,
      EventBus bus) {
    return ImageCacheModule.createEventCache(context, crypto, manager, bus);
  }
}
