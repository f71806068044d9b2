/*
 * Error callback of ConnectionHelper's subscription: it casts the received value to Throwable and
 * logs it as a failed outbox scheduling.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import rx.functions.Action1;

final class ConnectionHelper$LogError<T> implements Action1 {
    /**
     * This class keeps no state, so the static initializer builds one shared instance that every
     * subscription reuses.
     */
    public static final ConnectionHelper$LogError INSTANCE;

    @Override
    public final void call(Object error) {
        Logger2.error("OutboxProcessorJobManager", "Failed to schedule OutboxProcessorJob", (Throwable) error);
    }

    static {
        ConnectionHelper$LogError instance = new ConnectionHelper$LogError<>();
        INSTANCE = instance;
    }
}
