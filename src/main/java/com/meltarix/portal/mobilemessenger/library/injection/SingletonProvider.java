/*
 * Returns the ConnectionStatePresenter held in a ComponentRegistry. When the registry returns null
 * for that class, it first builds one from the service connection and the application context,
 * then registers it.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.presenter.ComponentRegistry;
import com.meltarix.portal.mobilemessenger.library.presenter.ConnectionStatePresenter;
import com.meltarix.portal.mobilemessenger.library.service.ServiceConnection;

public final class SingletonProvider {

    public static ConnectionStatePresenter getOrCreateSingleton(ComponentRegistry componentRegistry,
                                                                ServiceConnection serviceConnection,
                                                                Context context) {
        ConnectionStatePresenter presenter = componentRegistry.get(ConnectionStatePresenter.class);
        if (presenter == null) {
            // When the registry already holds a presenter, serviceConnection and context go
            // unused. Passing the application context keeps the presenter from holding an
            // activity.
            presenter = new ConnectionStatePresenter(serviceConnection, context.getApplicationContext());
            componentRegistry.register(presenter);
        }
        return presenter;
    }
}
