package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.init.AppInitializer;
import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;

/**
 * Every get() creates a new AppInitializer exposed as a ContextInitializer. No instance is shared
 * between calls.
 */
public final class TrackerFactory implements a.a.d_2<ContextInitializer> {
    private final TrackerModule module;

    private TrackerFactory(TrackerModule module) {
        this.module = module;
    }

    @Override
    public ContextInitializer get() {
        return a.a.h.a(new AppInitializer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.d_2<ContextInitializer> create(TrackerModule module) {
        return new TrackerFactory(module);
    }
}
