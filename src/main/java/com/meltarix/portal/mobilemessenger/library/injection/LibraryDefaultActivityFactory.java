/*
 * Supplies the Class used as the pin lock fragment, taken from the module's pinLockFragmentClass
 * field.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockFragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryDefaultActivityFactory implements Factory<Class<? extends BasePinLockFragment>> {
  private final LibraryModule2 module;

  private LibraryDefaultActivityFactory(LibraryModule2 module) {
    this.module = module;
  }

  /**
   * The field is read on every get() rather than at create(), so a value assigned to the module
   * later still takes effect. Both branches are non-null, so the null check never throws.
   */
  @Override
  public Class<? extends BasePinLockFragment> get() {
    // Falls back to the base class when the module has no class configured
    return Preconditions.checkNotNull(
        module.pinLockFragmentClass != null ? module.pinLockFragmentClass : BasePinLockFragment.class,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Class<? extends BasePinLockFragment>> create(LibraryModule2 module) {
    return new LibraryDefaultActivityFactory(module);
  }
}
