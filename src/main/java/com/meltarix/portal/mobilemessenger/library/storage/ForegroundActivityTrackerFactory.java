package com.meltarix.portal.mobilemessenger.library.storage;

import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.library.manager.ActivePresenceSender;

/**
 * Builds a new tracker on every get(), passing the provider through a.a.c_2.b first.
 */
public final class ForegroundActivityTrackerFactory implements a.a.d_2<ForegroundActivityTracker> {
  private final Provider<ActivePresenceSender> provider;

  private ForegroundActivityTrackerFactory(Provider<ActivePresenceSender> provider) {
    this.provider = provider;
  }

  @Override
  public final ForegroundActivityTracker get() {
    return new ForegroundActivityTracker(a.a.c_2.b(provider));
  }

  /**
   * The only way to obtain the factory, since the constructor is private.
   */
  public static a.a.d_2<ForegroundActivityTracker> create(Provider<ActivePresenceSender> provider) {
    return new ForegroundActivityTrackerFactory(provider);
  }
}
