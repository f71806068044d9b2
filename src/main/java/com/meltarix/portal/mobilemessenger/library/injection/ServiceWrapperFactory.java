/*
 * Supplies a Localizer by passing the PhoneNumberFormatter from its provider to
 * ServiceModule.provideServiceWrapper, which wraps it in a new LocalizerImpl. Get adds a null
 * check, while the static provideServiceWrapper forwards the formatter directly without one.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.sync.Localizer;

import javax.inject.Provider;

public final class ServiceWrapperFactory implements Factory {
  private Provider<PhoneNumberFormatter> gatewayProvider;

  public ServiceWrapperFactory(Provider<PhoneNumberFormatter> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public final Object get() {
    // The formatter is fetched from its provider on every call, and each call produces a new
    // Localizer.
    return (Localizer) Preconditions.checkNotNull(ServiceModule.provideServiceWrapper(gatewayProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Localizer provideServiceWrapper(PhoneNumberFormatter gateway) {
    return ServiceModule.provideServiceWrapper(gateway);
  }
}
