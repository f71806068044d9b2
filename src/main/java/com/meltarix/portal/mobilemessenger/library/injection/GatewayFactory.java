/*
 * Builds a MailAccountLookup for injection from a Context and a PhoneNumberFormatter. create
 * captures both providers along with the module. Each get pulls one value from each provider and
 * hands them to provideGatewayClient, which returns a ContactsProvider.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.MailAccountLookup;
import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GatewayFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<PhoneNumberFormatter> clientProvider;

  private GatewayFactory(
      LibraryModule2 module, 
      Provider<Context> contextProvider,
      Provider<PhoneNumberFormatter> clientProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    // Both providers are read on every get, context first, so each result is a new
    // ContactsProvider built from whatever values the providers give at that moment.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideGatewayClient(contextProvider.get(), clientProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MailAccountLookup> create(
      LibraryModule2 module, 
      Provider<Context> contextProvider,
      Provider<PhoneNumberFormatter> clientProvider) {
    return new GatewayFactory(module, contextProvider, clientProvider);
  }
}
