/*
 * Binds PlaybackListener to a fresh adapter built through TrackingFactory. It binds
 * EmergencyCleaner by returning the injected DefaultEmergencyCleaner unchanged, so how that
 * cleaner is built is settled by the component's binding for DefaultEmergencyCleaner.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.crypto.DefaultEmergencyCleaner;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EmergencyCleaner;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import dagger.Module;
import dagger.Provides;

/**
 * Has no state; it only serves as the argument to TrackingFactory.create.
 */
@Module
public final class TrackingModule {
    @Provides
    PlaybackListener providePlaybackListener() {
        return TrackingFactory.create(this).get();
    }

    @Provides
    EmergencyCleaner provideEmergencyCleaner(DefaultEmergencyCleaner cleaner) {
        return cleaner;
    }
}
