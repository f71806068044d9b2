/*
 * Supplies a ComponentRegistry by calling the argument-free
 * LibraryModule2.provideComponentRegistry on every get(). The factory holds no instance between
 * calls and rejects a null result with a NullPointerException; create() makes a new factory each
 * time it runs.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryCodecFactory implements Factory<ComponentRegistry> {
  private final LibraryModule2 module;

  private LibraryCodecFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public ComponentRegistry get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideComponentRegistry(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ComponentRegistry> create(LibraryModule2 module) {
    return new LibraryCodecFactory(module);
  }
}
