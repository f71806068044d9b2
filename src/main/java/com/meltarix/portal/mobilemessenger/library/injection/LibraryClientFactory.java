/*
 * Supplies CrashTrackingPreferences, which LibraryModule2.provideCrashTrackingPreferences builds
 * from an Android Context. The Context provider is stored by create() and only queried inside
 * get(), so each call passes the Context obtained at that time. A null result surfaces as a
 * NullPointerException with the shown message.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LibraryClientFactory implements Factory<CrashTrackingPreferences> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private LibraryClientFactory(LibraryModule2 module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CrashTrackingPreferences get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideCrashTrackingPreferences(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CrashTrackingPreferences> create(
      LibraryModule2 module, Provider<Context> contextProvider) {
    return new LibraryClientFactory(module, contextProvider);
  }
}
