/*
 * Exposes PinLockManager to Dagger by delegating to AccountManagerFactory, so each provision
 * builds a fresh factory and manager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to {@link AccountManagerFactory}.
 */
@Module
public final class AccountModule {
    /**
     * Carries no scope annotation, so each injection builds a new manager.
     */
    @Provides
    PinLockManager providePinLockManager(Provider<CacheController> cacheController) {
        return AccountManagerFactory.create(this, cacheController).get();
    }
}
