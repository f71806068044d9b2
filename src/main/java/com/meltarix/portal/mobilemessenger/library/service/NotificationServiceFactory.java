/*
 * Dagger factory for NotificationService. get builds a new service from the handler provider on
 * each call, and the static create builds one directly from a given handler.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import dagger.internal.Factory;
import com.meltarix.portal.mobilemessenger.library.push.PushPayloadHandler;

import javax.inject.Provider;

public final class NotificationServiceFactory implements Factory {
    @Override
    public final Object get() {
        return new NotificationService(this.handlerProvider.get());
    }

    public static NotificationService create(PushPayloadHandler handler) {
        return new NotificationService(handler);
    }

    private Provider<PushPayloadHandler> handlerProvider;

    public NotificationServiceFactory(Provider<PushPayloadHandler> handlerProvider) {
        this.handlerProvider = handlerProvider;
    }
}
