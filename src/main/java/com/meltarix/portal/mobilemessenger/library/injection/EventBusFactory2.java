/*
 * Supplies the AndroidLogPrinter from the static LibraryModule2.provideLogPrinter. Each get calls
 * that method again and throws NullPointerException with the given message if it returns null, so
 * sharing one printer rests on that method or a scope.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.avatar.AndroidLogPrinter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventBusFactory2 implements Factory {
  private final LibraryModule2 module;

  private EventBusFactory2(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return (AndroidLogPrinter)
        Preconditions.checkNotNull(
            LibraryModule2.provideLogPrinter(),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AndroidLogPrinter> create(LibraryModule2 module) {
    return new EventBusFactory2(module);
  }
}
