/*
 * Supplies AppInfo to the injection graph: create() pairs a LibraryModule2 with a Context
 * provider, and each get() fetches one Context and passes it to the static
 * LibraryModule2.provideAppInfo.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideAppStorageFactory implements Factory<AppInfo> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private ProvideAppStorageFactory(LibraryModule2 module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppInfo get() {
    // A null from provideAppInfo makes checkNotNull throw a NullPointerException carrying this
    // message, so callers never receive null.
    return Preconditions.checkNotNull(LibraryModule2.provideAppInfo(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppInfo> create(LibraryModule2 module, Provider<Context> contextProvider) {
    return new ProvideAppStorageFactory(module, contextProvider);
  }
}
