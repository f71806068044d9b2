/*
 * Binds the library's PinLockManager type to the app's LockStateStore, built from the context,
 * shared preferences and time source.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import dagger.Module;
import dagger.Provides;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.lockscreen.LockStateStore;

/**
 * Module to provide pinlock settings
 */
@Module
public final class SettingsModule {

    /**
     * Being static, it can be called without a module instance. It has no scope, so every request
     * creates a new LockStateStore.
     */
    @Provides
    public static PinLockManager provideSettings(Context context, SharedPreferences sharedPrefs, TimeSource session) {
        return new LockStateStore(context, sharedPrefs, session);
    }
}
