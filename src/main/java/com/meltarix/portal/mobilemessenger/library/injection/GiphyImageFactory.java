/*
 * Builds a new GiphySearchManager around the GiphyService taken from the injected provider each
 * time get is called. Create is the only entry point, since the constructor is private.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.giphy.GiphyService;
import com.meltarix.portal.mobilemessenger.library.manager.GiphySearchManager;

import javax.inject.Provider;

public final class GiphyImageFactory implements Factory {
  private final Provider<GiphyService> clientProvider;

  private GiphyImageFactory(Provider<GiphyService> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    // The service is requested before construction, so any failure while building it surfaces from
    // this get call.
    GiphyService giphyService = clientProvider.get();
    return (GiphySearchManager) Preconditions.checkNotNull(new GiphySearchManager(giphyService),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GiphySearchManager> create(Provider<GiphyService> clientProvider) {
    return new GiphyImageFactory(clientProvider);
  }
}
