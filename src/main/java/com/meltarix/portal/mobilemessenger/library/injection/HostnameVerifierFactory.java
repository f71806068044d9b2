/*
 * Supplies the javax.net.ssl HostnameVerifier: each get() calls the argument-free
 * LibraryModule2.provideHostnameVerifier and throws a NullPointerException instead of returning
 * null; create() builds a new factory around the given module.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import javax.net.ssl.HostnameVerifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HostnameVerifierFactory implements Factory<HostnameVerifier> {
  private final LibraryModule2 module;

  private HostnameVerifierFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public HostnameVerifier get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideHostnameVerifier(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HostnameVerifier> create(LibraryModule2 module) {
    return new HostnameVerifierFactory(module);
  }
}
