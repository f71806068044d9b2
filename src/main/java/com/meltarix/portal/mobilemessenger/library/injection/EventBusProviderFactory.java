package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.ResultHandler;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryLogAdapter;

import javax.inject.Provider;

/**
 * Supplies the adapter built by LibraryModule2.provideEventHub.
 */
public final class EventBusProviderFactory implements a.a.d_2 {
    private final LibraryModule2 module;

    private final Provider<ResultHandler> provider;

    private EventBusProviderFactory(LibraryModule2 module,
                                    Provider<ResultHandler> provider) {
        this.module = module;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // The ResultHandler provider is handed over unresolved through a.a.c_2.b, so this get()
        // never calls provider.get() itself.
        return (SentryLogAdapter) a.a.h.a(
                LibraryModule2.provideEventHub(a.a.c_2.b(provider)),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static a.a.d_2<SentryLogAdapter> create(LibraryModule2 module,
                                                   Provider<ResultHandler> provider) {
        return new EventBusProviderFactory(module, provider);
    }
}
