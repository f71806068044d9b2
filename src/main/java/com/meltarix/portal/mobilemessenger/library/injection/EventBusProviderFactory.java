/*
 * Supplies a SentryLogAdapter through the static LibraryModule2.provideSentryLogAdapter, handing
 * it a Lazy view of the ResultHandler provider instead of a resolved handler. Dagger's
 * DoubleCheck.lazy asks the provider for a handler on the Lazy's first get() and returns that same
 * instance afterward, so a handler is requested only when the adapter first asks for it.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryLogAdapter;

import javax.inject.Provider;

public final class EventBusProviderFactory implements dagger.internal.Factory {
    private final LibraryModule2 module;

    private final Provider<ResultHandler> provider;

    private EventBusProviderFactory(LibraryModule2 module,
                                    Provider<ResultHandler> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // The ResultHandler provider is handed over unresolved through DoubleCheck.lazy, so this get()
        // never calls provider.get() itself.
        return (SentryLogAdapter) dagger.internal.Preconditions.checkNotNull(
                LibraryModule2.provideSentryLogAdapter(dagger.internal.DoubleCheck.lazy(provider)),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Returns a new factory on each call.
     */
    public static dagger.internal.Factory<SentryLogAdapter> create(LibraryModule2 module,
                                                   Provider<ResultHandler> provider) {
        return new EventBusProviderFactory(module, provider);
    }
}
