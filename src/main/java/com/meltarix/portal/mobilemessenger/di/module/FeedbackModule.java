/*
 * Supplies the app's PlaybackListener as a rating prompt through FeedbackTrackerFactory. It also
 * binds EmergencyCleaner to FeedbackEmergencyCleaner.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EmergencyCleaner;
import com.meltarix.portal.mobilemessenger.gateway.crypto.FeedbackEmergencyCleaner;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to {@link FeedbackTrackerFactory}.
 */
@Module
public final class FeedbackModule {
    /**
     * The three dependencies arrive as Providers, but FeedbackTrackerFactory.get resolves all of
     * them at once, so none is deferred.
     */
    @Provides
    PlaybackListener providePlaybackListener(Provider<Context> context, Provider<TimeSource> timeSource,
            Provider<CryptoHelper> cryptoHelper) {
        return FeedbackTrackerFactory.create(this, context, timeSource, cryptoHelper).get();
    }

    /**
     * The app's cleaner also clears the rating prompt's state.
     */
    @Provides
    EmergencyCleaner provideEmergencyCleaner(FeedbackEmergencyCleaner cleaner) {
        // Returns the injected instance unchanged. FeedbackEmergencyCleaner itself must be
        // constructible by Dagger through its own binding.
        return cleaner;
    }
}
