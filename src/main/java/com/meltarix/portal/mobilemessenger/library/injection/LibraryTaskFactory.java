/*
 * Supplies the ProgressListener by calling the static LibraryModule.provideLoader on each get,
 * which constructs a new DefaultLifecycleModule every time. Nothing is kept between calls, and a
 * null result throws.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.listeners.ProgressListener;

public final class LibraryTaskFactory implements Factory {
  private final LibraryModule module;

  private LibraryTaskFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ProgressListener) Preconditions.checkNotNull(LibraryModule.provideLoader(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ProgressListener> create(LibraryModule module) {
    return new LibraryTaskFactory(module);
  }
}
