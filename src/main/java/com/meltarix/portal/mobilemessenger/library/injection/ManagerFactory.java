/*
 * Resolves the ProfilePresenter through ServiceModule.provideEventManager, which returns the
 * presenter already in the ComponentRegistry or else builds and registers a new one. Get draws all
 * six dependencies from their providers before that lookup, so they are resolved even when the
 * registry already holds a presenter. The static provideEventManager takes the six values directly
 * instead.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import android.content.Context;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.notify.UserProfile;
import com.meltarix.portal.mobilemessenger.library.sync.Localizer;
import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.presenter.ProfilePresenter;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import javax.inject.Provider;

public final class ManagerFactory implements Factory {
  private Provider<ComponentRegistry> registryProvider;

  private Provider<UserProfile> notifyProvider;

  /**
   * Supplies the Localizer, passed as the third argument of provideEventManager.
   */
  private Provider<Localizer> syncProvider;

  /**
   * Supplies the ServiceConnection, passed as the fourth argument of provideEventManager.
   */
  private Provider<ServiceConnection> serviceProvider;

  private Provider<Context> contextProvider;

  private Provider<DateFormatter> viewProvider;

  public ManagerFactory(Provider<ComponentRegistry> registryProvider,
      Provider<UserProfile> notifyProvider,
      Provider<Localizer> syncProvider,
      Provider<ServiceConnection> serviceProvider,
      Provider<Context> contextProvider,
      Provider<DateFormatter> viewProvider) {
    this.registryProvider = registryProvider;
    this.notifyProvider = notifyProvider;
    this.syncProvider = syncProvider;
    this.serviceProvider = serviceProvider;
    this.contextProvider = contextProvider;
    this.viewProvider = viewProvider;
  }

  @Override
  public final Object get() {
    // Argument order is registry, profile, Localizer, ServiceConnection, context, formatter. When
    // a presenter is already registered, the other five freshly resolved values go unused.
    return (ProfilePresenter) Preconditions.checkNotNull(ServiceModule.provideEventManager(registryProvider.get(), notifyProvider.get(), syncProvider.get(), serviceProvider.get(), contextProvider.get(), viewProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Forwards by position, so the Localizer and ServiceConnection land in the matching parameters
   * of ServiceModule.provideEventManager.
   */
  public static ProfilePresenter provideEventManager(ComponentRegistry registry, UserProfile notify, Localizer service, ServiceConnection sync, Context context, DateFormatter view) {
    return ServiceModule.provideEventManager(registry, notify, service, sync, context, view);
  }
}
