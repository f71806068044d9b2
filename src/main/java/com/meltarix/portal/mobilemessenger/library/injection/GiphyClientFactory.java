package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.giphy.GiphyService;

import javax.inject.Provider;

/**
 * Binding factory for GiphyService, built on an HTTP client made from the provided value.
 */
public final class GiphyClientFactory implements d_2 {
  private final Provider<d.c_2> clientProvider;

  private GiphyClientFactory(Provider<d.c_2> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    d.c_2 client = clientProvider.get();
    // Build the HTTP client handed to the Giphy service
    d.x.a_2 builder = new d.x.a_2();
    // Every call builds a separate client, so services from different gets share no client.
    builder.a(client);
    d.x httpClient = builder.a();
    // A new GiphyService pointed at the Giphy API base address is created per call.
    return (GiphyService) h.a(new GiphyService("YOUR_GIPHY_API_KEY", "https://api.giphy.com", httpClient),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<GiphyService> create(Provider<d.c_2> clientProvider) {
    return new GiphyClientFactory(clientProvider);
  }
}
