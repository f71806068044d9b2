/*
 * Supplies a BuddyPresenceSource by passing a ServiceConnection to
 * ServiceProviders.createServiceBinder, which wraps it in a new XmppBuddyPresenceSource. create
 * uses a given connection, while get resolves the stored provider each time. Every call therefore
 * yields a separate presence source, and those sources may share one connection.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.chat.BuddyPresenceSource;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceBinderFactory implements Factory<BuddyPresenceSource> {

    private Provider<ServiceConnection> serviceConnectionProvider;

    public ServiceBinderFactory(Provider<ServiceConnection> serviceConnectionProvider) {
        this.serviceConnectionProvider = serviceConnectionProvider;
    }

    public static BuddyPresenceSource create(ServiceConnection serviceConnection) {
        return ServiceProviders.createServiceBinder(serviceConnection);
    }

    @Override
    public final BuddyPresenceSource get() {
        return Preconditions.checkNotNull(ServiceProviders.createServiceBinder(serviceConnectionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
