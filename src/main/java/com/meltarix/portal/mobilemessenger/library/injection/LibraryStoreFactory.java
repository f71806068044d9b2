package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.listeners.ErrorListener;

/**
 * Binding factory for ErrorListener. It returns LibraryModule.provideStore, which creates a
 * DefaultBindingModule.
 */
public final class LibraryStoreFactory implements d_2 {
  private final LibraryModule module;

  private LibraryStoreFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ErrorListener) h.a(LibraryModule.provideStore(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<ErrorListener> create(LibraryModule module) {
    return new LibraryStoreFactory(module);
  }
}
