package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.giphy.GiphyService;

import javax.inject.Provider;

/**
 * Binding factory for GiphyService, built on an HTTP client made from the provided value.
 */
public final class GiphyClientFactory implements Factory {
  private final Provider<okhttp3.Cache> clientProvider;

  private GiphyClientFactory(Provider<okhttp3.Cache> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    okhttp3.Cache client = clientProvider.get();
    // Build the HTTP client handed to the Giphy service
    okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
    // Every call builds a separate client, so services from different gets share no client.
    builder.cache(client);
    okhttp3.OkHttpClient httpClient = builder.build();
    // A new GiphyService pointed at the Giphy API base address (the giphy.url setting, if set) is
    // created per call.
    return (GiphyService) Preconditions.checkNotNull(new GiphyService("YOUR_GIPHY_API_KEY",
        System.getProperty("giphy.url", "https://api.giphy.com"), httpClient),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GiphyService> create(Provider<okhttp3.Cache> clientProvider) {
    return new GiphyClientFactory(clientProvider);
  }
}
