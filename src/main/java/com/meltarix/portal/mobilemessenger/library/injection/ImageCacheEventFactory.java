package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import android.content.Context;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.library.image.ThumbnailExtractor;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import org.greenrobot.eventbus.c_2;

import javax.inject.Provider;

/**
 * Binding factory for the video extractor from ImageCacheModule.createEventCache. Every get reads
 * all four providers, including the event bus.
 */
public final class ImageCacheEventFactory implements d_2 {
  private Provider<Context> contextProvider;

  private Provider<CryptoHelper> cryptoProvider;

  private Provider<CacheManager> cacheManagerProvider;

  private Provider<c_2> eventBusProvider;

  @Override
  public final Object get() {
    return (ThumbnailExtractor) h.a(ImageCacheModule.createEventCache(contextProvider.get(), cryptoProvider.get(), cacheManagerProvider.get(), eventBusProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point taking explicit arguments, so no providers are involved.
   */
  public static ThumbnailExtractor create(Context context, CryptoHelper crypto, CacheManager manager,
      c_2 bus) {
    return ImageCacheModule.createEventCache(context, crypto, manager, bus);
  }
}
