/*
 * Supplies the ScheduledExecutorService from the static LibraryModule2.provideBasicThreadExecutor.
 * Each get calls that method again, so whether callers share one executor depends on that method
 * or a scope around this factory; a null result throws NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import java.util.concurrent.ScheduledExecutorService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScheduledExecutorFactory implements Factory {
  private final LibraryModule2 module;

  private ScheduledExecutorFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return (ScheduledExecutorService)
        Preconditions.checkNotNull(
            LibraryModule2.provideBasicThreadExecutor(),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ScheduledExecutorService> create(LibraryModule2 module) {
    return new ScheduledExecutorFactory(module);
  }
}
