/*
 * Builds a new ServiceConnection on every get(), giving it the ConnectionManager provider wrapped
 * in DoubleCheck.lazy. Each instance therefore resolves the manager once, on first use, and reuses
 * it.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceConnectionFactory implements Factory<ServiceConnection> {

    private final Provider<ConnectionManager> provider;

    private ServiceConnectionFactory(Provider<ConnectionManager> provider) {
        this.provider = provider;
    }

    public static Factory<ServiceConnection> create(Provider<ConnectionManager> provider) {
        return new ServiceConnectionFactory(provider);
    }

    @Override
    public final ServiceConnection get() {
        return new ServiceConnection(DoubleCheck.lazy(provider));
    }
}
