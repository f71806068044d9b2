/*
 * Supplies a ChatImageLoader from seven providers: Context, ChatMessageStore, ServiceConnection,
 * FileStorage, CryptoHelper, GifDownloader and MediaMimeTypes. It passes their values to the
 * static LibraryModule2.provideChatImageLoader. create() only stores the module and the providers,
 * and all resolution happens in get(), one value per provider per call. The factory keeps no built
 * loader.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.image2.GifDownloader;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideSyncServiceFactory implements Factory<ChatImageLoader> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<ChatMessageStore> dataProvider;

  private final Provider<ServiceConnection> serviceProvider;

  private final Provider<FileStorage> libProvider;

  private final Provider<CryptoHelper> messengerProvider;

  private final Provider<GifDownloader> sessionProvider;

  private final Provider<MediaMimeTypes> configProvider;

  private ProvideSyncServiceFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<ChatMessageStore> dataProvider,
      Provider<ServiceConnection> serviceProvider,
      Provider<FileStorage> libProvider,
      Provider<CryptoHelper> messengerProvider,
      Provider<GifDownloader> sessionProvider,
      Provider<MediaMimeTypes> configProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.serviceProvider = serviceProvider;
    this.libProvider = libProvider;
    this.messengerProvider = messengerProvider;
    this.sessionProvider = sessionProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ChatImageLoader get() {
    // The providers are read left to right in provideChatImageLoader's parameter order, and if one
    // throws the later ones are not read. A null loader throws a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        LibraryModule2.provideChatImageLoader(
            contextProvider.get(),
            dataProvider.get(),
            serviceProvider.get(),
            libProvider.get(),
            messengerProvider.get(),
            sessionProvider.get(),
            configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * All seven provider types are distinct, so passing them in the wrong order fails to compile
   * rather than miswiring. The same order is forwarded unchanged to the constructor.
   */
  public static Factory<ChatImageLoader> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<ChatMessageStore> dataProvider,
      Provider<ServiceConnection> serviceProvider,
      Provider<FileStorage> libProvider,
      Provider<CryptoHelper> messengerProvider,
      Provider<GifDownloader> sessionProvider,
      Provider<MediaMimeTypes> configProvider) {
    return new ProvideSyncServiceFactory(
        module, contextProvider, dataProvider, serviceProvider, libProvider, messengerProvider, sessionProvider,
        configProvider);
  }
}
