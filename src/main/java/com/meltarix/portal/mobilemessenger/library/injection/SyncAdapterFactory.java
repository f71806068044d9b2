/*
 * Supplies the DynamicShortcutUpdater that LibraryModule2.provideShortcutNotifier builds from the
 * context, the chat gateway, a data notification source, an avatar loader and the display name
 * resolver. create wraps the providers, and each get resolves all five afresh and calls the module
 * method again. Sharing one updater therefore needs a scope around this factory.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.manager.DynamicShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SyncAdapterFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<Context> context;

  private final Provider<ChatGateway> conversationStore;

  private final Provider<DataNotification> dataNotification;

  /**
   * Holds the AvatarLoader that get passes as the fourth argument of provideShortcutNotifier.
   */
  private final Provider<AvatarLoader> notificationBuilder;

  private final Provider<DisplayNameResolver> dataStore;

  /**
   * Private and reached through create. It only stores the providers, so nothing is resolved or
   * built until get.
   */
  private SyncAdapterFactory(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<ChatGateway> conversationStore,
      Provider<DataNotification> dataNotification,
      Provider<AvatarLoader> notificationBuilder,
      Provider<DisplayNameResolver> dataStore) {
    this.module = module;
    this.context = context;
    this.conversationStore = conversationStore;
    this.dataNotification = dataNotification;
    this.notificationBuilder = notificationBuilder;
    this.dataStore = dataStore;
  }

  /**
   * The providers are resolved left to right, in the order the module method takes them. If one
   * throws, the later ones are not resolved and no updater is made; a null result throws
   * NullPointerException.
   */
  @Override
  public Object get() {
    return (DynamicShortcutUpdater)
        Preconditions.checkNotNull(
            LibraryModule2.provideShortcutNotifier(
                context.get(),
                conversationStore.get(),
                dataNotification.get(),
                notificationBuilder.get(),
                dataStore.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DynamicShortcutUpdater> create(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<ChatGateway> conversationStore,
      Provider<DataNotification> dataNotification,
      Provider<AvatarLoader> notificationBuilder,
      Provider<DisplayNameResolver> dataStore) {
    return new SyncAdapterFactory(
        module, context, conversationStore, dataNotification, notificationBuilder, dataStore);
  }
}
