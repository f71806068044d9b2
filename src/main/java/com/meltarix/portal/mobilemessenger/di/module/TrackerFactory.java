/*
 * Supplies a new AppInitializer as the library's ContextInitializer on each get.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.init.AppInitializer;
import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;

public final class TrackerFactory implements dagger.internal.Factory<ContextInitializer> {
    private final TrackerModule module;

    private TrackerFactory(TrackerModule module) {
        this.module = module;
    }

    @Override
    public ContextInitializer get() {
        // Made with a plain constructor call, so any members it needs injected must come from
        // AppComponent.injectMessengerModule.
        return dagger.internal.Preconditions.checkNotNull(new AppInitializer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<ContextInitializer> create(TrackerModule module) {
        return new TrackerFactory(module);
    }
}
