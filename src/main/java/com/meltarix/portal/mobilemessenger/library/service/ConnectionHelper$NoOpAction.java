/*
 * Does nothing. ConnectionHelper passes it as the overflow callback of onBackpressureBuffer, so a
 * dropped connection signal leads to no extra work.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import rx.functions.Action0;

final class ConnectionHelper$NoOpAction implements Action0 {
    public static final ConnectionHelper$NoOpAction INSTANCE;

    @Override
    public final void call() {
    }
    static {
        ConnectionHelper$NoOpAction instance = new ConnectionHelper$NoOpAction();
        INSTANCE = instance;
    }
}
