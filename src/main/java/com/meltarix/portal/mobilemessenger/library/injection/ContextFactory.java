/*
 * Hands the application Context held by a LibraryModule2 to the injection graph: create wraps a
 * module, and each get returns that module's appContext, or throws if it is null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory {
  private final LibraryModule2 module;

  private ContextFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return
        Preconditions.checkNotNull(module.appContext, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(LibraryModule2 module) {
    return new ContextFactory(module);
  }
}
