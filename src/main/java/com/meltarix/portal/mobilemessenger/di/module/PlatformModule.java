/*
 * Feeds the lock screen graph its PIN and fingerprint objects, each through a factory that is
 * created and read in the same call.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.fingerprint.PinLockPresenter;
import com.meltarix.portal.mobilemessenger.ui.fingerprint.FingerprintUi;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Dagger2 module for platform specific dependencies.
 */
@Module
public final class PlatformModule {
    /**
     * PlatformModule binds neither SharedPreferences nor Context, so both must come from the
     * parent graph.
     */
    @Provides
    PinLockPresenter providePinLockPresenter(Provider<SharedPreferences> preferences, Provider<Context> context) {
        return FingerprintAuthFactory.create(this, preferences, context).get();
    }

    /**
     * The API-level choice is made in PinAuthenticatorFactory.
     */
    @Provides
    FingerprintUi provideFingerprintUi() {
        return PinAuthenticatorFactory.create(this).get();
    }
}
