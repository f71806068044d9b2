/*
 * Supplies a HistoryDeleteHandler that needs both the ChatGateway and the ChatMessageStore.
 * create() stores the two providers. Each get() resolves the gateway first and the store second,
 * passes both to LibraryModule2.provideHistoryDeleteHandler and turns a null result into a
 * NullPointerException.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.history.HistoryDeleteHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GatewayRegistrationFactory implements Factory<HistoryDeleteHandler> {
  private final LibraryModule2 module;

  private final Provider<ChatGateway> chatGatewayProvider;

  private final Provider<ChatMessageStore> chatMessageStoreProvider;

  private GatewayRegistrationFactory(
      LibraryModule2 module,
      Provider<ChatGateway> chatGatewayProvider,
      Provider<ChatMessageStore> chatMessageStoreProvider) {
    this.module = module;
    this.chatGatewayProvider = chatGatewayProvider;
    this.chatMessageStoreProvider = chatMessageStoreProvider;
  }

  @Override
  public HistoryDeleteHandler get() {
    // Both providers are asked again on every call, so the handler receives whatever instances
    // their scoping yields at that moment; the factory itself caches nothing.
    return Preconditions.checkNotNull(
        LibraryModule2.provideHistoryDeleteHandler(
            chatGatewayProvider.get(), chatMessageStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HistoryDeleteHandler> create(
      LibraryModule2 module,
      Provider<ChatGateway> chatGatewayProvider,
      Provider<ChatMessageStore> chatMessageStoreProvider) {
    return new GatewayRegistrationFactory(module, chatGatewayProvider, chatMessageStoreProvider);
  }
}
