/*
 * Builds a ConnectionManager for injection. create stores the module and a UserPreferences
 * provider. Each get asks the provider for preferences, passes them to the static
 * provideConnectionManager, and rejects a null result.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceInfoFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<UserPreferences> settingsProvider;

  private DeviceInfoFactory(
      LibraryModule2 module, Provider<UserPreferences> settingsProvider) {
    this.module = module;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public final Object get() {
    // Every get builds a new ConnectionManager, because provideConnectionManager calls the
    // constructor each time.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideConnectionManager(settingsProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ConnectionManager> create(
      LibraryModule2 module, Provider<UserPreferences> settingsProvider) {
    return new DeviceInfoFactory(module, settingsProvider);
  }
}
