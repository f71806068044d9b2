/*
 * Success callback of ConnectionHelper's subscription: it logs a verbose line for each signal that
 * got through doOnNext without an error.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import rx.functions.Action1;

final class ConnectionHelper$LogSuccess<T> implements Action1 {
    /**
     * This class keeps no state, so the static initializer builds one shared instance that every
     * subscription reuses.
     */
    public static final ConnectionHelper$LogSuccess INSTANCE;

    @Override
    public final void call(Object value) {
        Logger2.verbose("OutboxProcessorJobManager", "OutboxProcessorJob scheduled successful");
    }

    static {
        ConnectionHelper$LogSuccess instance = new ConnectionHelper$LogSuccess<>();
        INSTANCE = instance;
    }
}
