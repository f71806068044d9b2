package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.library.push.PushPayloadHandler;

import javax.inject.Provider;

public final class NotificationServiceFactory implements a.a.d_2 {
    @Override
    public final Object get() {
        return new NotificationService(this.handlerProvider.get());
    }

    /**
     * Builds directly from the handler, bypassing the provider that get() uses.
     */
    public static NotificationService create(PushPayloadHandler handler) {
        return new NotificationService(handler);
    }

    private Provider<PushPayloadHandler> handlerProvider;
}
