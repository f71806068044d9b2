/*
 * Supplies the MessageService built by LibraryModule2.provideMessageService from user preferences,
 * the chat message store, shared preferences and the connection helper. get resolves the providers
 * on every call, while createSyncService makes the same module call on values already resolved.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.MessageService;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SyncServiceFactory implements Factory {
  private Provider<UserPreferences> accountStore;

  private Provider<ChatMessageStore> gatewayDataStore;

  private Provider<SharedPreferences> preferences;

  private Provider<ConnectionHelper> serviceController;

  /**
   * Public, and this class has no create method, so callers obtain the factory through this
   * constructor. It only stores the four providers.
   */
  public SyncServiceFactory(Provider<UserPreferences> accountStore,
      Provider<ChatMessageStore> gatewayDataStore,
      Provider<SharedPreferences> preferences,
      Provider<ConnectionHelper> serviceController) {
    this.accountStore = accountStore;
    this.gatewayDataStore = gatewayDataStore;
    this.preferences = preferences;
    this.serviceController = serviceController;
  }

  /**
   * Returns the module's result without the null check that get applies, so a null MessageService
   * passes straight to the caller.
   */
  public static MessageService createSyncService(
      UserPreferences accountStore,
      ChatMessageStore gatewayDataStore,
      SharedPreferences preferences,
      ConnectionHelper serviceController) {
    return LibraryModule2.provideMessageService(
        accountStore, gatewayDataStore, preferences, serviceController);
  }

  /**
   * Resolves accountStore, gatewayDataStore, preferences and serviceController in that order. A
   * throw from one leaves the rest unresolved, and a null result throws NullPointerException.
   */
  @Override
  public Object get() {
    return (MessageService)
        Preconditions.checkNotNull(
            LibraryModule2.provideMessageService(
                accountStore.get(), gatewayDataStore.get(), preferences.get(), serviceController.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
