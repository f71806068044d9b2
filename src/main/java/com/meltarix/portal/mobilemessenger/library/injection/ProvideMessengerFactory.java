/*
 * Supplies a FileExchangeUseCase by passing one value from each of four providers
 * (ChatMessageStore, ChatGateway, MediaMimeTypes, FileExchangeProvider) to the static
 * LibraryModule2.provideMessengerCore. Its FileExchangeProvider input is the type produced by
 * ProvideFileExchangeFactory. When the two are wired together, resolving this factory pulls in
 * that chain of cache, preferences, crypto and message-store dependencies.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.FileExchangeUseCase;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideMessengerFactory implements Factory<FileExchangeUseCase> {
  private final LibraryModule2 module;

  private final Provider<ChatMessageStore> dataProvider;

  private final Provider<ChatGateway> accountProvider;

  private final Provider<MediaMimeTypes> configProvider;

  private final Provider<FileExchangeProvider> fileExchangeProvider;

  private ProvideMessengerFactory(
      LibraryModule2 module,
      Provider<ChatMessageStore> dataProvider,
      Provider<ChatGateway> accountProvider,
      Provider<MediaMimeTypes> configProvider,
      Provider<FileExchangeProvider> fileExchangeProvider) {
    this.module = module;
    this.dataProvider = dataProvider;
    this.accountProvider = accountProvider;
    this.configProvider = configProvider;
    this.fileExchangeProvider = fileExchangeProvider;
  }

  @Override
  public FileExchangeUseCase get() {
    // The store comes before the gateway here, which is the reverse of ProvideChatGatewayFactory's
    // order. A null result throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        LibraryModule2.provideMessengerCore(
            dataProvider.get(), accountProvider.get(), configProvider.get(), fileExchangeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Nothing is resolved here; the providers are read only when get() runs.
   */
  public static Factory<FileExchangeUseCase> create(
      LibraryModule2 module,
      Provider<ChatMessageStore> dataProvider,
      Provider<ChatGateway> accountProvider,
      Provider<MediaMimeTypes> configProvider,
      Provider<FileExchangeProvider> fileExchangeProvider) {
    return new ProvideMessengerFactory(module, dataProvider, accountProvider, configProvider, fileExchangeProvider);
  }
}
