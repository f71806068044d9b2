/*
 * Wraps NotificationManagerCompat.from in a Dagger factory: each get() asks the context provider
 * for a Context and returns a compat wrapper for it, throwing a NullPointerException if null comes
 * back.
 */
package com.meltarix.portal.mobilemessenger.library.notification;

import android.content.Context;

import javax.inject.Provider;

/**
 * Dagger factory that produces androidx.core.app.NotificationManagerCompat from the injected context through its static
 * a(Context) on every get().
 */
public final class NotificationManagerCompatFactory implements dagger.internal.Factory {
    private final Provider<Context> contextProvider;

    private NotificationManagerCompatFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static dagger.internal.Factory<androidx.core.app.NotificationManagerCompat> create(Provider<Context> contextProvider) {
        return new NotificationManagerCompatFactory(contextProvider);
    }

    @Override
    public final Object get() {
        // The cast is needed because get() is declared to return Object; create still exposes the
        // typed Factory.
        return (androidx.core.app.NotificationManagerCompat) dagger.internal.Preconditions.checkNotNull(androidx.core.app.NotificationManagerCompat.from(this.contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
