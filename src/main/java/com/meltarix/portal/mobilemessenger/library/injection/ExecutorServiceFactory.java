/*
 * Supplies an ExecutorService by calling the module's static provideCachedExecutor from get, and
 * rejects a null result.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.ExecutorService;

public final class ExecutorServiceFactory implements Factory {
  private final LibraryModule2 module;

  private ExecutorServiceFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    // Each call builds a new cached thread pool through Executors.newCachedThreadPool, and nothing
    // here keeps an earlier one.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideCachedExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExecutorService> create(LibraryModule2 module) {
    return new ExecutorServiceFactory(module);
  }
}
