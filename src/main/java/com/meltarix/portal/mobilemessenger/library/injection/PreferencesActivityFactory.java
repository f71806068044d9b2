package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import androidx.appcompat.app.b_2;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibPreferencesActivity;

/**
 * Supplies the LibPreferencesActivity class object itself, not an instance. It is the same
 * constant on every call.
 */
public final class PreferencesActivityFactory implements d_2 {
  private final ProvidersHolder moduleProvider;

  private PreferencesActivityFactory(ProvidersHolder moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  @Override
  public final Object get() {
    return (Class<LibPreferencesActivity>) h.a(LibPreferencesActivity.class,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<Class<? extends b_2>> create(ProvidersHolder moduleProvider) {
    return new PreferencesActivityFactory(moduleProvider);
  }
}
