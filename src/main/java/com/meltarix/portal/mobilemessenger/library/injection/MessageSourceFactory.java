/*
 * Builds the ChatRepository binding by pulling ten dependencies from providers and passing them to
 * the static ActivityModule.provideMessageSource, which constructs a ChatRepositoryImpl. No module
 * instance is held because that method is static. get resolves every provider on each call and
 * yields a new repository each time. createMessageSource does the same from values that are
 * already resolved and skips the null check.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.data.MessageChangeNotifier;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.chat.ChatDisplayProvider;
import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MessageSourceFactory implements Factory<ChatRepository> {
  /**
   * The provider fields are set once in the constructor and read on every get. Their names follow
   * the module method's parameter names, not their types.
   */
  private Provider<ChatGateway> gatewayProvider;

  private Provider<DisplayNameResolver> dataSourceProvider;

  private Provider<ChatDisplayProvider> syncProvider;

  private Provider<UserPreferences> clockProvider;

  private Provider<UserDataStore> prefsProvider;

  private Provider<ChatMessageStore> accountProvider;

  private Provider<PlaybackListener> cacheProvider;

  private Provider<DataNotification> notificationProvider;

  private Provider<MessageChangeNotifier> mailboxProvider;

  private Provider<ServiceConnection> jobProvider;

  public MessageSourceFactory(Provider<ChatGateway> gatewayProvider,
      Provider<DisplayNameResolver> dataSourceProvider,
      Provider<ChatDisplayProvider> syncProvider,
      Provider<UserPreferences> clockProvider,
      Provider<UserDataStore> prefsProvider,
      Provider<ChatMessageStore> accountProvider,
      Provider<PlaybackListener> cacheProvider,
      Provider<DataNotification> notificationProvider,
      Provider<MessageChangeNotifier> mailboxProvider,
      Provider<ServiceConnection> jobProvider) {
    this.gatewayProvider = gatewayProvider;
    this.dataSourceProvider = dataSourceProvider;
    this.syncProvider = syncProvider;
    this.clockProvider = clockProvider;
    this.prefsProvider = prefsProvider;
    this.accountProvider = accountProvider;
    this.cacheProvider = cacheProvider;
    this.notificationProvider = notificationProvider;
    this.mailboxProvider = mailboxProvider;
    this.jobProvider = jobProvider;
  }

  /**
   * Providers are invoked in declaration order, gateway first and job last, so any work done while
   * resolving them happens in that order. The arguments must stay lined up with
   * provideMessageSource's parameters, since they are passed by position. If the module returns
   * null, checkNotNull throws NullPointerException with the message below.
   */
  @Override
  public final ChatRepository get() {
    return Preconditions.checkNotNull(
        ActivityModule.provideMessageSource(
            gatewayProvider.get(),
            dataSourceProvider.get(),
            syncProvider.get(),
            clockProvider.get(),
            prefsProvider.get(),
            accountProvider.get(),
            cacheProvider.get(),
            notificationProvider.get(),
            mailboxProvider.get(),
            jobProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * For callers that already hold all ten values; neither they nor the returned repository are
   * checked for null.
   */
  public static ChatRepository createMessageSource(
      ChatGateway provider,
      DisplayNameResolver dataSource,
      ChatDisplayProvider sync,
      UserPreferences clock,
      UserDataStore prefs,
      ChatMessageStore account,
      PlaybackListener cache,
      DataNotification notification,
      MessageChangeNotifier mailbox,
      ServiceConnection job) {
    return ActivityModule.provideMessageSource(
        provider,
        dataSource,
        sync,
        clock,
        prefs,
        account,
        cache,
        notification,
        mailbox,
        job);
  }
}
