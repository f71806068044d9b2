package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.listeners.ProgressListener;

/**
 * Binding factory for ProgressListener. It returns LibraryModule.provideLoader, which creates a
 * DefaultLifecycleModule.
 */
public final class LibraryTaskFactory implements d_2 {
  private final LibraryModule module;

  private LibraryTaskFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (ProgressListener) h.a(LibraryModule.provideLoader(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<ProgressListener> create(LibraryModule module) {
    return new LibraryTaskFactory(module);
  }
}
