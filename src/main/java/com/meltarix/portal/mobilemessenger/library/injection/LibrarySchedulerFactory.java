/*
 * Supplies the RefreshListener by calling the static LibraryModule.provideTracker on each get,
 * which constructs a new BackgroundModule every time. This factory keeps no instance between
 * calls, and a null result throws NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.listeners.RefreshListener;

public final class LibrarySchedulerFactory implements Factory {
  private final LibraryModule module;

  private LibrarySchedulerFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (RefreshListener) Preconditions.checkNotNull(LibraryModule.provideTracker(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RefreshListener> create(LibraryModule module) {
    return new LibrarySchedulerFactory(module);
  }
}
