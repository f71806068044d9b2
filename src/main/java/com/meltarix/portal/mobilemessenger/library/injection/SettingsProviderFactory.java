/*
 * Supplies a TimeSource for injection: get calls the module's static provideTimeSource, which
 * returns a RealClock, and rejects a null result.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsProviderFactory implements Factory {
  private final LibraryModule2 module;

  private SettingsProviderFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    // Each get constructs a separate RealClock, because provideTimeSource calls new every time.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideTimeSource(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TimeSource> create(LibraryModule2 module) {
    return new SettingsProviderFactory(module);
  }
}
