package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.giphy.GiphyService;
import com.meltarix.portal.mobilemessenger.library.manager.GiphySearchManager;

import javax.inject.Provider;

/**
 * Binding factory for GiphySearchManager. Each call builds a new manager around the GiphyService
 * from the provider.
 */
public final class GiphyImageFactory implements d_2 {
  private final Provider<GiphyService> clientProvider;

  private GiphyImageFactory(Provider<GiphyService> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    GiphyService giphyService = clientProvider.get();
    return (GiphySearchManager) h.a(new GiphySearchManager(giphyService),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<GiphySearchManager> create(Provider<GiphyService> clientProvider) {
    return new GiphyImageFactory(clientProvider);
  }
}
