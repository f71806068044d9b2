/*
 * Builds a DialogSelector from a repository, user preferences and an OptInDialogHost through the
 * static ActivityModule.provideSender, giving a new selector on each call.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.manager.DialogSelector;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SenderFactory implements Factory<DialogSelector> {
  private Provider<ChatRepository> repoProvider;

  private Provider<UserPreferences> storeProvider;

  private Provider<OptInDialogHost> helperProvider;

  public SenderFactory(Provider<ChatRepository> repoProvider,
      Provider<UserPreferences> storeProvider,
      Provider<OptInDialogHost> helperProvider) {
    this.repoProvider = repoProvider;
    this.storeProvider = storeProvider;
    this.helperProvider = helperProvider;
  }

  /**
   * Each get resolves all three providers afresh, and a null result makes checkNotNull throw
   * NullPointerException.
   */
  @Override
  public final DialogSelector get() {
    return Preconditions.checkNotNull(
        ActivityModule.provideSender(repoProvider.get(), storeProvider.get(), helperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * For values that are already resolved; the result is returned without a null check.
   */
  public static DialogSelector createSender(
      ChatRepository repo, UserPreferences store, OptInDialogHost helper) {
    return ActivityModule.provideSender(repo, store, helper);
  }
}
