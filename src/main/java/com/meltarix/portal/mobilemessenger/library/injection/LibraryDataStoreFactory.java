/*
 * Supplies a DisplayNameResolver that combines an Android Context with the UserDataStore. create()
 * records both providers without calling them. get() resolves the Context first and the
 * UserDataStore second, hands them to LibraryModule2.provideDisplayNameResolver, and throws a
 * NullPointerException if that yields null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryDataStoreFactory implements Factory<DisplayNameResolver> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<UserDataStore> userDataStoreProvider;

  private LibraryDataStoreFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userDataStoreProvider = userDataStoreProvider;
  }

  @Override
  public DisplayNameResolver get() {
    // Because the providers are resolved per call, a resolver made on the first get() and one made
    // later can be built from different UserDataStore instances when that provider is unscoped.
    return Preconditions.checkNotNull(
        LibraryModule2.provideDisplayNameResolver(
            contextProvider.get(), userDataStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DisplayNameResolver> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider) {
    return new LibraryDataStoreFactory(module, contextProvider, userDataStoreProvider);
  }
}
