/*
 * Builds a ChatDisplayProvider from five dependencies (Context, UserDataStore, ChatGateway,
 * DisplayNameResolver and DateFormatter), which are handed in as providers through create().
 * Nothing is resolved when the factory is made. Each get() calls every provider's get() in
 * argument order and passes the results to the static LibraryModule2.provideChatDisplayProvider. A
 * null result makes Preconditions.checkNotNull throw a NullPointerException with the message
 * shown, so callers never receive null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CoreComponentFactory implements Factory<ChatDisplayProvider> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<UserDataStore> userDataStoreProvider;

  private final Provider<ChatGateway> chatGatewayProvider;

  private final Provider<DisplayNameResolver> displayNameResolverProvider;

  private final Provider<DateFormatter> dateFormatterProvider;

  private CoreComponentFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider,
      Provider<ChatGateway> chatGatewayProvider,
      Provider<DisplayNameResolver> displayNameResolverProvider,
      Provider<DateFormatter> dateFormatterProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userDataStoreProvider = userDataStoreProvider;
    this.chatGatewayProvider = chatGatewayProvider;
    this.displayNameResolverProvider = displayNameResolverProvider;
    this.dateFormatterProvider = dateFormatterProvider;
  }

  @Override
  public ChatDisplayProvider get() {
    // The factory keeps no instance of its own, so two get() calls run the provider method twice.
    // Whether they end up sharing one ChatDisplayProvider depends only on LibraryModule2 and on
    // how the providers are scoped.
    return Preconditions.checkNotNull(
        LibraryModule2.provideChatDisplayProvider(
            contextProvider.get(),
            userDataStoreProvider.get(),
            chatGatewayProvider.get(),
            displayNameResolverProvider.get(),
            dateFormatterProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point used in place of the private constructor; it only stores the arguments, so
   * none of the providers has to be able to produce a value until the first get().
   */
  public static Factory<ChatDisplayProvider> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<UserDataStore> userDataStoreProvider,
      Provider<ChatGateway> chatGatewayProvider,
      Provider<DisplayNameResolver> displayNameResolverProvider,
      Provider<DateFormatter> dateFormatterProvider) {
    return new CoreComponentFactory(
        module,
        contextProvider,
        userDataStoreProvider,
        chatGatewayProvider,
        displayNameResolverProvider,
        dateFormatterProvider);
  }
}
