/*
 * Provides an OptInDialogHost through a ModuleFactory built around this module, whose get returns
 * a new NoOpOptInDialogHost.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;

import dagger.Module;
import dagger.Provides;

/**
 * A module without state.
 */
@Module
public final class EmptyModule {
    @Provides
    OptInDialogHost provideOptInDialogHost() {
        return ModuleFactory.create(this).get();
    }
}
