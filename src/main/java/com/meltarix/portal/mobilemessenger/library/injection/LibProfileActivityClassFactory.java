/*
 * Supplies LibProfileActivity as the Class bound to Class<? extends AppCompatActivity>. get()
 * narrows its return type covariantly to Class<LibProfileActivity>, which compiles only because
 * LibProfileActivity is an AppCompatActivity subtype. A class literal is never null, so the null
 * check here cannot fire.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import androidx.appcompat.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.library.ui.activities.LibProfileActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibProfileActivityClassFactory implements Factory<Class<? extends AppCompatActivity>> {
  private final ProvidersHolder providersHolder;

  private LibProfileActivityClassFactory(ProvidersHolder providersHolder) {
    this.providersHolder = providersHolder;
  }

  @Override
  public Class<LibProfileActivity> get() {
    return Preconditions.checkNotNull(
        LibProfileActivity.class, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Class<? extends AppCompatActivity>> create(ProvidersHolder providersHolder) {
    return new LibProfileActivityClassFactory(providersHolder);
  }
}
