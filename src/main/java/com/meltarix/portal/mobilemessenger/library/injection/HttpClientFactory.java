/*
 * Supplies an OkHttpClient whose response cache lives in the module's cacheDir.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpClientFactory implements Factory<OkHttpClient> {
  private final LibraryModule2 module;

  private HttpClientFactory(LibraryModule2 module) {
    this.module = module;
  }

  /**
   * cacheDir is read from the module on each call, not at create(). Every call builds a new
   * builder, Cache and client; 10485760 equals 10 × 1024 × 1024 bytes.
   */
  @Override
  public OkHttpClient get() {
    // Client with a 10 MiB response cache
    return Preconditions.checkNotNull(
        new OkHttpClient.Builder().cache(new Cache(module.cacheDir, 10485760L)).build(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(LibraryModule2 module) {
    return new HttpClientFactory(module);
  }
}
