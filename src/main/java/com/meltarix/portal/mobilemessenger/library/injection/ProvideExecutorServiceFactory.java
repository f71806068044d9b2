/*
 * Supplies the ExecutorService returned by the static LibraryModule2.provideFileThreadExecutor,
 * and takes no inputs besides the module.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class ProvideExecutorServiceFactory implements Factory<ExecutorService> {
  private final LibraryModule2 module;

  private ProvideExecutorServiceFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public ExecutorService get() {
    // Each call delegates again, and a null executor throws a NullPointerException instead of
    // being returned.
    return Preconditions.checkNotNull(LibraryModule2.provideFileThreadExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExecutorService> create(LibraryModule2 module) {
    return new ProvideExecutorServiceFactory(module);
  }
}
