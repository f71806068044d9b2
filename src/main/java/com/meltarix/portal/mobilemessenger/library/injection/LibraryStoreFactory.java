/*
 * Supplies the ErrorListener by calling the static LibraryModule.provideStore on each get, which
 * constructs a new DefaultBindingModule every time. Nothing is kept between calls, and a null
 * result throws.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.android.lib.listeners.ErrorListener;

public final class LibraryStoreFactory implements Factory {
  private final LibraryModule module;

  private LibraryStoreFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ErrorListener) Preconditions.checkNotNull(LibraryModule.provideStore(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ErrorListener> create(LibraryModule module) {
    return new LibraryStoreFactory(module);
  }
}
