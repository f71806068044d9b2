/*
 * Dagger factory for ForegroundActivityTracker. create stores the ActivePresenceSender provider,
 * and every get builds a tracker around a lazy view of that provider.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.library.manager.ActivePresenceSender;

/**
 * Builds a new tracker on every get(), passing the provider through DoubleCheck.lazy first.
 */
public final class ForegroundActivityTrackerFactory implements dagger.internal.Factory<ForegroundActivityTracker> {
  private final Provider<ActivePresenceSender> provider;

  private ForegroundActivityTrackerFactory(Provider<ActivePresenceSender> provider) {
    this.provider = provider;
  }

  @Override
  public final ForegroundActivityTracker get() {
    // DoubleCheck.lazy defers the provider call until the tracker's first get on the Lazy, then
    // reuses that one instance for later gets.
    return new ForegroundActivityTracker(dagger.internal.DoubleCheck.lazy(provider));
  }

  /**
   * The only way to build the factory, since the constructor is private.
   */
  public static dagger.internal.Factory<ForegroundActivityTracker> create(Provider<ActivePresenceSender> provider) {
    return new ForegroundActivityTrackerFactory(provider);
  }
}
