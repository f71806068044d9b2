package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.android.lib.listeners.RefreshListener;

/**
 * Binding factory for RefreshListener. It returns LibraryModule.provideTracker, which creates a
 * BackgroundModule.
 */
public final class LibrarySchedulerFactory implements d_2 {
  private final LibraryModule module;

  private LibrarySchedulerFactory(LibraryModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (RefreshListener) h.a(LibraryModule.provideTracker(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<RefreshListener> create(LibraryModule module) {
    return new LibrarySchedulerFactory(module);
  }
}
