/*
 * Supplies an OkHttp Cache by passing the FileStorage from clientProvider into
 * LibraryModule2.provideHttpCache. create() only stores the provider, every get() resolves it
 * again, and a null result is rejected with a NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.FileStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;

public final class AndroidCoreClientFactory implements Factory<Cache> {
  private final Provider<FileStorage> clientProvider;

  private AndroidCoreClientFactory(Provider<FileStorage> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Cache get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideHttpCache(clientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Cache> create(Provider<FileStorage> clientProvider) {
    return new AndroidCoreClientFactory(clientProvider);
  }
}
