/*
 * Supplies the ContextInitializer binding as a ServiceInitializer. Instances come only from the
 * static create method because the constructor is private.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;
import com.meltarix.portal.mobilemessenger.library.startup.ServiceInitializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConstantFactory implements Factory<ContextInitializer> {
  private final FeatureModule android;

  private ConstantFactory(FeatureModule feature) {
    this.android = feature;
  }

  @Override
  public final ContextInitializer get() {
    // A new initializer on every call; the module is not consulted.
    return Preconditions.checkNotNull(
        new ServiceInitializer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call wraps the given module in a separate factory, and get on it still yields a distinct
   * initializer per call.
   */
  public static Factory<ContextInitializer> create(FeatureModule feature) {
    return new ConstantFactory(feature);
  }
}
