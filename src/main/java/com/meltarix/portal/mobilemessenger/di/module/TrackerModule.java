/*
 * Binds ContextInitializer to the app's AppInitializer by way of TrackerFactory.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.library.startup.ContextInitializer;

import dagger.Module;
import dagger.Provides;

/**
 * Module instance handed to {@link TrackerFactory}.
 */
@Module
public final class TrackerModule {
    /**
     * Creates a new factory and a new initializer on every request.
     */
    @Provides
    ContextInitializer provideContextInitializer() {
        return TrackerFactory.create(this).get();
    }
}
