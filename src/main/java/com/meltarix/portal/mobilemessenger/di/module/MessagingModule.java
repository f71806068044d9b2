/*
 * Provides the app's OptInDialogHost, an AppStartPrompt built from crash tracking preferences and
 * an OptInDisplay, by delegating to MessagingServiceFactory.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to {@link MessagingServiceFactory}.
 */
@Module
public final class MessagingModule {
    /**
     * Both arguments come as Providers, but the factory's get resolves them immediately, so
     * nothing here is lazy.
     */
    @Provides
    OptInDialogHost provideOptInDialogHost(Provider<CrashTrackingPreferences> crashTrackingPreferences,
            Provider<OptInDisplay> optInDisplay) {
        return MessagingServiceFactory.create(this, crashTrackingPreferences, optInDisplay).get();
    }
}
