/*
 * Supplies ChatListPresenter by resolving nine dependencies and handing them to
 * ActivityModule.provideNotificationHandler, which returns a presenter already stored in the
 * ComponentRegistry or else creates and registers one. The lookup happens inside the module
 * method, so get resolves every provider, including the repository and DialogSelector, even when a
 * stored presenter is returned and they go unused. The image loader is the one dependency wrapped
 * in a Lazy instead of being resolved at once.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.manager.DialogSelector;
import com.meltarix.portal.mobilemessenger.library.notification.ChatNotificationManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.presenter.ChatListPresenter;
import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.service.SyncManager;

import org.greenrobot.eventbus.EventBus;

import javax.inject.Provider;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NotificationHandlerFactory implements Factory<ChatListPresenter> {
  private Provider<ServiceConnection> jobProvider;

  /**
   * Read on every get so the module method can look for a stored presenter before it builds one.
   */
  private Provider<ComponentRegistry> registryProvider;

  private Provider<SyncManager> schedulerProvider;

  private Provider<ChatRepository> repoProvider;

  private Provider<UserPreferences> storeProvider;

  private Provider<EventBus> busProvider;

  private Provider<ChatNotificationManager> networkProvider;

  private Provider<ChatImageLoader> listenerProvider;

  private Provider<DialogSelector> senderProvider;

  public NotificationHandlerFactory(Provider<ServiceConnection> jobProvider,
      Provider<ComponentRegistry> registryProvider,
      Provider<SyncManager> schedulerProvider,
      Provider<ChatRepository> repoProvider,
      Provider<UserPreferences> storeProvider,
      Provider<EventBus> busProvider,
      Provider<ChatNotificationManager> networkProvider,
      Provider<ChatImageLoader> listenerProvider,
      Provider<DialogSelector> senderProvider) {
    this.jobProvider = jobProvider;
    this.registryProvider = registryProvider;
    this.schedulerProvider = schedulerProvider;
    this.repoProvider = repoProvider;
    this.storeProvider = storeProvider;
    this.busProvider = busProvider;
    this.networkProvider = networkProvider;
    this.listenerProvider = listenerProvider;
    this.senderProvider = senderProvider;
  }

  /**
   * DoubleCheck.lazy defers the image loader until the presenter calls get on it, then caches it.
   * Every other provider is resolved at once, in the order of the module method's parameters.
   */
  @Override
  public final ChatListPresenter get() {
    return Preconditions.checkNotNull(
        ActivityModule.provideNotificationHandler(
            jobProvider.get(),
            registryProvider.get(),
            schedulerProvider.get(),
            repoProvider.get(),
            storeProvider.get(),
            busProvider.get(),
            networkProvider.get(),
            DoubleCheck.lazy(listenerProvider),
            senderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Follows the same registry-first path as get, using values the caller supplies, and does not
   * check the result for null.
   */
  public static ChatListPresenter createNotificationHandler(
      ServiceConnection job,
      ComponentRegistry registry,
      SyncManager scheduler,
      ChatRepository repo,
      UserPreferences store,
      EventBus bus,
      ChatNotificationManager network,
      Lazy<ChatImageLoader> listener,
      DialogSelector sender) {
    return ActivityModule.provideNotificationHandler(
        job, registry, scheduler, repo, store, bus, network, listener, sender);
  }
}
