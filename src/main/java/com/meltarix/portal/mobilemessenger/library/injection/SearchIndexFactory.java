/*
 * Supplies the UserProfile that LibraryModule2.provideUserProfile builds from user preferences,
 * the user data store, the service connection and a time source. get resolves the four providers
 * and null-checks the result, while createSearchIndex makes the same module call on values the
 * caller has already resolved.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SearchIndexFactory implements Factory {
  private Provider<UserPreferences> accountStore;

  private Provider<UserDataStore> messageRepository;

  private Provider<ServiceConnection> sessionStore;

  private Provider<TimeSource> notifier;

  public SearchIndexFactory(Provider<UserPreferences> accountStore,
      Provider<UserDataStore> messageRepository,
      Provider<ServiceConnection> sessionStore,
      Provider<TimeSource> notifier) {
    this.accountStore = accountStore;
    this.messageRepository = messageRepository;
    this.sessionStore = sessionStore;
    this.notifier = notifier;
  }

  /**
   * Unlike get, this returns the module's result without a null check, so a null from
   * provideUserProfile reaches the caller unchanged.
   */
  public static UserProfile createSearchIndex(
      UserPreferences accountStore,
      UserDataStore messageRepository,
      ServiceConnection sessionStore,
      TimeSource notifier) {
    return LibraryModule2.provideUserProfile(
        accountStore, messageRepository, sessionStore, notifier);
  }

  /**
   * Java evaluates the arguments left to right, so accountStore is resolved first; if a provider
   * throws, the providers after it are not resolved and no profile is made.
   */
  @Override
  public Object get() {
    return (UserProfile)
        Preconditions.checkNotNull(
            LibraryModule2.provideUserProfile(
                accountStore.get(), messageRepository.get(), sessionStore.get(), notifier.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
