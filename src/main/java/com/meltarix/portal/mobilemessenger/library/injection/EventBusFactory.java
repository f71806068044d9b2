/*
 * Supplies an EventBus by calling the module's static provideEventBus from get, with a null check
 * on the result.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.greenrobot.eventbus.EventBus;

public final class EventBusFactory implements Factory {
  private final LibraryModule2 module;

  private EventBusFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    // The result is EventBus.getDefault(), the library's process-wide default bus, so every get
    // returns the same object.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideEventBus(),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventBus> create(LibraryModule2 module) {
    return new EventBusFactory(module);
  }
}
