/*
 * Dagger factory that builds a new DefaultEmergencyCleaner on every get call, taking a Context, a
 * CacheManager and a JobManagerProvider from their providers at that moment.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;

import javax.inject.Provider;

public final class DefaultEmergencyCleaner_Factory implements dagger.internal.Factory<DefaultEmergencyCleaner> {
  private final Provider<Context> contextProvider;

  private final Provider<CacheManager> keyManagerProvider;

  private final Provider<JobManagerProvider> serviceProvider;

  /**
   * Private, so instances come only from create, and the three providers stay fixed for the
   * factory's lifetime.
   */
  private DefaultEmergencyCleaner_Factory(Provider<Context> contextProvider, Provider<CacheManager> keyManagerProvider, Provider<JobManagerProvider> serviceProvider) {
    this.contextProvider = contextProvider;
    this.keyManagerProvider = keyManagerProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public DefaultEmergencyCleaner get() {
    // Each call builds a fresh cleaner; nothing is cached.
    return new DefaultEmergencyCleaner(contextProvider.get(), keyManagerProvider.get(), serviceProvider.get());
  }

  public static dagger.internal.Factory<DefaultEmergencyCleaner> create(Provider<Context> contextProvider, Provider<CacheManager> keyManagerProvider, Provider<JobManagerProvider> serviceProvider) {
    return new DefaultEmergencyCleaner_Factory(contextProvider, keyManagerProvider, serviceProvider);
  }
}
