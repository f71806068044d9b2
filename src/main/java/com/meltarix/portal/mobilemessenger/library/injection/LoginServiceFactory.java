/*
 * Supplies a HidFetchTask from a LoginLogicProvider and the UserPreferences, both passed to
 * LibraryModule2.provideHidFetchTask.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.library.service.HidFetchTask;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoginServiceFactory implements Factory<HidFetchTask> {
  private Provider<LoginLogicProvider> loginLogicProvider;

  private Provider<UserPreferences> userPreferencesProvider;

  /**
   * Public, and the only way to build this factory because it has no create(); the two providers
   * are stored without being resolved.
   */
  public LoginServiceFactory(Provider<LoginLogicProvider> loginLogicProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.loginLogicProvider = loginLogicProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  /**
   * Static shortcut for callers that already hold both dependencies; it returns the provider
   * method's result without the null check that get() applies.
   */
  public static HidFetchTask provideLoginService(
      LoginLogicProvider logicProvider, UserPreferences userPreferences) {
    return LibraryModule2.provideHidFetchTask(logicProvider, userPreferences);
  }

  @Override
  public HidFetchTask get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideHidFetchTask(loginLogicProvider.get(), userPreferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
