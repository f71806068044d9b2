/*
 * Supplies UserPreferences by constructing it directly from a Context, a SharedPreferences and an
 * AppInfo. It then marks the LibraryModule2 instance it was given, so other code holding that same
 * module can see that the store was created. Unlike the other factories, get() does not call a
 * static provide method and does read the module field it was given.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvidePreferenceStoreFactory implements Factory<UserPreferences> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<AppInfo> storageProvider;

  private ProvidePreferenceStoreFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<AppInfo> storageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public UserPreferences get() {
    // get() needs the module reference because it writes state to it rather than only delegating.
    LibraryModule2 module = this.module;
    Context context = contextProvider.get();
    SharedPreferences preferences = preferencesProvider.get();
    AppInfo appInfo = storageProvider.get();
    // If any provider or the UserPreferences constructor throws, the flag below is never set, so
    // it only becomes true after a successful build. It is set again on every later call.
    UserPreferences userPreferences = new UserPreferences(context, preferences, appInfo);
    // the module records that the preference store has been created
    module.userPreferencesProvided = true;
    return Preconditions.checkNotNull(
        userPreferences,
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserPreferences> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<AppInfo> storageProvider) {
    return new ProvidePreferenceStoreFactory(module, contextProvider, preferencesProvider, storageProvider);
  }
}
