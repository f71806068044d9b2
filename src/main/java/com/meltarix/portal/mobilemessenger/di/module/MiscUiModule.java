/*
 * Installed in SharingSubcomponent; it forwards the IntentUriResolver request to MiscUiFactory.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.library.ui.misc.IntentUriResolver;

import dagger.Module;
import dagger.Provides;

/**
 * Module instance handed to {@link MiscUiFactory}.
 */
@Module
public final class MiscUiModule {
    @Provides
    IntentUriResolver provideIntentUriResolver() {
        return MiscUiFactory.create(this).get();
    }
}
