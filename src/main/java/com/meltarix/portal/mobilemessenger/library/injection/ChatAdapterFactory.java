/*
 * Builds ChatListAdapter instances by resolving six dependencies from providers and passing them
 * to provideChatAdapter on the ActivityModule it holds. get resolves each provider afresh on every
 * call, wraps the image-loader provider in a Lazy and rejects a null result. createChatAdapter
 * takes values that are already resolved and returns the module's result without a check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import javax.inject.Provider;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChatAdapterFactory implements Factory<ChatListAdapter> {
  /**
   * Needed because provideChatAdapter is an instance method that reads the module's activity.
   */
  private ActivityModule module;

  private Provider<TimeSource> sessionProvider;

  private Provider<UserPreferences> storeProvider;

  private Provider<ChatImageLoader> listenerProvider;

  private Provider<AvatarLoader> clockProvider;

  private Provider<DateFormatter> resolverProvider;

  private Provider<MediaMimeTypes> analyticsProvider;

  public ChatAdapterFactory(ActivityModule module,
      Provider<TimeSource> sessionProvider,
      Provider<UserPreferences> storeProvider,
      Provider<ChatImageLoader> listenerProvider,
      Provider<AvatarLoader> clockProvider,
      Provider<DateFormatter> resolverProvider,
      Provider<MediaMimeTypes> analyticsProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
    this.storeProvider = storeProvider;
    this.listenerProvider = listenerProvider;
    this.clockProvider = clockProvider;
    this.resolverProvider = resolverProvider;
    this.analyticsProvider = analyticsProvider;
  }

  /**
   * Provider order matches provideChatAdapter's parameters. DoubleCheck.lazy resolves the image
   * loader at most once per adapter, on first use. Preconditions.checkNotNull throws
   * NullPointerException with the given message if the module returns null.
   */
  @Override
  public final ChatListAdapter get() {
    return Preconditions.checkNotNull(
        module.provideChatAdapter(
            sessionProvider.get(),
            storeProvider.get(),
            DoubleCheck.lazy(listenerProvider),
            clockProvider.get(),
            resolverProvider.get(),
            analyticsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The module must be non-null, and the returned adapter is not checked for null.
   */
  public static ChatListAdapter createChatAdapter(
      ActivityModule module,
      TimeSource session,
      UserPreferences store,
      Lazy<ChatImageLoader> listener,
      AvatarLoader clock,
      DateFormatter resolver,
      MediaMimeTypes analytics) {
    return module.provideChatAdapter(session, store, listener, clock, resolver, analytics);
  }
}
