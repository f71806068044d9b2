/*
 * Supplies a FileExchangeProvider assembled from a CacheManager, UserPreferences, CryptoHelper and
 * ChatMessageStore. create() captures the module and four providers, and get() reads each provider
 * once and hands the values to the static LibraryModule2.provideFileExchangeProvider. Because
 * UserPreferences is one of the inputs, building this object also builds or fetches the preference
 * store through whichever provider was wired in.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.fileexchange.FileExchangeProvider;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideFileExchangeFactory implements Factory<FileExchangeProvider> {
  private final LibraryModule2 module;

  private final Provider<CacheManager> storeProvider;

  private final Provider<UserPreferences> settingsProvider;

  private final Provider<CryptoHelper> messengerProvider;

  private final Provider<ChatMessageStore> gatewayProvider;

  private ProvideFileExchangeFactory(
      LibraryModule2 module,
      Provider<CacheManager> storeProvider,
      Provider<UserPreferences> settingsProvider,
      Provider<CryptoHelper> messengerProvider,
      Provider<ChatMessageStore> gatewayProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
    this.messengerProvider = messengerProvider;
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public FileExchangeProvider get() {
    // The four providers are read left to right in the argument list, and any of them throwing
    // aborts the call before provideFileExchangeProvider runs. A null result throws a
    // NullPointerException.
    return Preconditions.checkNotNull(
        LibraryModule2.provideFileExchangeProvider(
            storeProvider.get(), settingsProvider.get(), messengerProvider.get(), gatewayProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call returns a new factory that holds the given providers without reading them, so no
   * dependency is resolved until get().
   */
  public static Factory<FileExchangeProvider> create(
      LibraryModule2 module,
      Provider<CacheManager> storeProvider,
      Provider<UserPreferences> settingsProvider,
      Provider<CryptoHelper> messengerProvider,
      Provider<ChatMessageStore> gatewayProvider) {
    return new ProvideFileExchangeFactory(module, storeProvider, settingsProvider, messengerProvider, gatewayProvider);
  }
}
