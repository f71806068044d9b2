/*
 * Builds the SocketFactory used for connections. create captures a Context provider and a
 * HostnameVerifier provider. Each get reads both and passes them to provideSocketFactory, which
 * wraps the verifier in a HostnameVerifyingSocketFactory. It also reads the require_xmpps_port
 * boolean resource from the context.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

public final class SocketFactoryFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<HostnameVerifier> verifierProvider;

  private SocketFactoryFactory(
      LibraryModule2 module, 
      Provider<Context> contextProvider,
      Provider<HostnameVerifier> verifierProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.verifierProvider = verifierProvider;
  }

  @Override
  public final Object get() {
    // A new socket factory is built on each get, and the resource flag is read again each time
    // from the context's current resources.
    return
        Preconditions.checkNotNull(
            LibraryModule2.provideSocketFactory(contextProvider.get(), verifierProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SocketFactory> create(
      LibraryModule2 module, 
      Provider<Context> contextProvider,
      Provider<HostnameVerifier> verifierProvider) {
    return new SocketFactoryFactory(module, contextProvider, verifierProvider);
  }
}
