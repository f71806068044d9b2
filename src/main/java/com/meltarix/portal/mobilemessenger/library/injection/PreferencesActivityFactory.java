package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import androidx.appcompat.app.AppCompatActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;

/**
 * Supplies the LibPreferencesActivity class object itself, not an instance. It is the same
 * constant on every call.
 */
public final class PreferencesActivityFactory implements Factory {
  private final ProvidersHolder moduleProvider;

  private PreferencesActivityFactory(ProvidersHolder moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  @Override
  public final Object get() {
    return (Class<LibPreferencesActivity>) Preconditions.checkNotNull(LibPreferencesActivity.class,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Class<? extends AppCompatActivity>> create(ProvidersHolder moduleProvider) {
    return new PreferencesActivityFactory(moduleProvider);
  }
}
