/*
 * Dagger factory that builds an ActivePresenceSender from two providers. Instances are made only
 * through create(). Each get() call asks both providers for a value and constructs a new sender,
 * because the factory itself keeps no instance.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import dagger.internal.Factory;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class ActivePresenceSenderFactory implements Factory {

    private final Provider<UserPreferences> dbProvider;
    private final Provider<ServiceConnection> serviceProvider;

    private ActivePresenceSenderFactory(Provider<UserPreferences> dbProvider, Provider<ServiceConnection> serviceProvider) {
        this.dbProvider = dbProvider;
        this.serviceProvider = serviceProvider;
    }

    public static Factory<ActivePresenceSender> create(Provider<UserPreferences> dbProvider, Provider<ServiceConnection> serviceProvider) {
        return new ActivePresenceSenderFactory(dbProvider, serviceProvider);
    }

    @Override
    public Object get() {
        return new ActivePresenceSender(dbProvider.get(), serviceProvider.get());
    }
}
