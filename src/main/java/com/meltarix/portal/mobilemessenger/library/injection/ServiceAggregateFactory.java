/*
 * Supplies the service-layer ConnectionManager, which
 * LibraryModule2.provideServiceConnectionManager assembles from user preferences, the server
 * connection, the manager-layer ConnectionManager, a ConnectionHelper and a Context. Two different
 * types share the simple name ConnectionManager: the imported service one is what this factory
 * produces, while the manager-package one is written fully qualified and serves only as an input.
 * get() caches nothing, so whether instances repeat depends on the static provider method and on
 * the bindings behind the five providers.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionHelper;
import com.meltarix.portal.mobilemessenger.library.service.ConnectionManager;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;

import javax.inject.Provider;

/**
 * Supplies the ConnectionManager built by LibraryModule2.provideServiceConnectionManager from five
 * providers.
 */
public final class ServiceAggregateFactory implements dagger.internal.Factory {
    private final LibraryModule2 module;

    private final Provider<UserPreferences> settings;

    /**
     * Supplies the ServerConnection, the second argument to provideServiceConnectionManager.
     */
    private final Provider<ServerConnection> services;

    /**
     * Written fully qualified because the simple name ConnectionManager already refers to the
     * imported service class that get() returns.
     */
    private final Provider<com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager> registrations;

    private final Provider<ConnectionHelper> handler;

    /**
     * Supplies the Context, which is the last argument of provideServiceConnectionManager.
     */
    private final Provider<Context> context;

    private ServiceAggregateFactory(LibraryModule2 module,
                                    Provider<UserPreferences> settings,
                                    Provider<ServerConnection> services,
                                    Provider<com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager> registrations,
                                    Provider<ConnectionHelper> handler,
                                    Provider<Context> context) {
        this.module = module;
        this.settings = settings;
        this.services = services;
        this.registrations = registrations;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public final Object get() {
        // Arguments are positional: UserPreferences, ServerConnection, manager.ConnectionManager,
        // ConnectionHelper, Context. The field names do not follow their types: registrations
        // holds the manager.ConnectionManager and handler the ConnectionHelper. Match by type when
        // reordering. All five are resolved on every call, left to right.
        return (ConnectionManager) dagger.internal.Preconditions.checkNotNull(
                LibraryModule2.provideServiceConnectionManager(settings.get(), services.get(), registrations.get(), handler.get(), context.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<ConnectionManager> create(
            LibraryModule2 module,
            Provider<UserPreferences> settings,
            Provider<ServerConnection> services,
            Provider<com.meltarix.portal.mobilemessenger.library.manager.ConnectionManager> registrations,
            Provider<ConnectionHelper> handler,
            Provider<Context> context) {
        return new ServiceAggregateFactory(module, settings, services, registrations, handler, context);
    }
}
