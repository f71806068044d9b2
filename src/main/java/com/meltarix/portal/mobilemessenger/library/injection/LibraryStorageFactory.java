/*
 * Supplies an OptInDisplay that LibraryModule2.provideOptInDisplay builds from an Android Context.
 * The Context provider is stored by create() and queried again in every get(), so the factory
 * holds no Context between calls. A null OptInDisplay is reported as a NullPointerException with
 * the shown message.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryStorageFactory implements Factory<OptInDisplay> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private LibraryStorageFactory(LibraryModule2 module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public OptInDisplay get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideOptInDisplay(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OptInDisplay> create(
      LibraryModule2 module, Provider<Context> contextProvider) {
    return new LibraryStorageFactory(module, contextProvider);
  }
}
