/*
 * Supplies a ChatProvider built from three dependencies. create() stores the module and three
 * providers, and each get() pulls one ChatGateway, one ChatMessageStore and one
 * GatewayDataContract and passes them to the static LibraryModule2.provideChatProvider. The
 * factory keeps no result of its own, so every get() runs the provide method again. Whether the
 * inputs are fresh or shared depends on how the passed providers are scoped.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.history.ChatProvider;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.GatewayDataContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideChatGatewayFactory implements Factory<ChatProvider> {
  private final LibraryModule2 module;

  private final Provider<ChatGateway> accountProvider;

  private final Provider<ChatMessageStore> dataProvider;

  private final Provider<GatewayDataContract> storageProvider;

  private ProvideChatGatewayFactory(
      LibraryModule2 module,
      Provider<ChatGateway> accountProvider,
      Provider<ChatMessageStore> dataProvider,
      Provider<GatewayDataContract> storageProvider) {
    this.module = module;
    this.accountProvider = accountProvider;
    this.dataProvider = dataProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public ChatProvider get() {
    // Arguments are evaluated left to right, so the providers are read in field order and a
    // throwing provider stops the later ones. A null result throws a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        LibraryModule2.provideChatProvider(accountProvider.get(), dataProvider.get(), storageProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ChatProvider> create(
      LibraryModule2 module,
      Provider<ChatGateway> accountProvider,
      Provider<ChatMessageStore> dataProvider,
      Provider<GatewayDataContract> storageProvider) {
    return new ProvideChatGatewayFactory(module, accountProvider, dataProvider, storageProvider);
  }
}
