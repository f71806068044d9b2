/*
 * Supplies the OptInDialogHost for EmptyModule: create wraps the module, and get returns a fresh
 * NoOpOptInDialogHost on every call without reading the module.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.crash.NoOpOptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleFactory implements Factory<OptInDialogHost> {
  private final EmptyModule module;

  /**
   * Private, so instances come only from create.
   */
  private ModuleFactory(EmptyModule module) {
    this.module = module;
  }

  @Override 
  public OptInDialogHost get() {
    return Preconditions.checkNotNull(
        new NoOpOptInDialogHost(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OptInDialogHost> create(EmptyModule module) {  
    return new ModuleFactory(module);
  }
}
