/*
 * Supplies a PhoneNumberFormatter built from an Android Context. create() only stores the Context
 * provider; every get() fetches a Context from it and hands that Context to
 * LibraryModule2.providePhoneNumberFormatter.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GatewayClientFactory implements Factory<PhoneNumberFormatter> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private GatewayClientFactory(LibraryModule2 module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PhoneNumberFormatter get() {
    // A null formatter becomes a NullPointerException here instead of reaching the injection site;
    // because the provider is queried inside this call, the Context used is the one it yields at
    // this moment.
    return Preconditions.checkNotNull(
        LibraryModule2.providePhoneNumberFormatter(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PhoneNumberFormatter> create(
      LibraryModule2 module, Provider<Context> contextProvider) {
    return new GatewayClientFactory(module, contextProvider);
  }
}
