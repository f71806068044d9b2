package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.lockscreen.LockStateStore;

/**
 * Module to provide pinlock settings
 */
public final class SettingsModule {

    /**
     * Returns a new LockStateStore on each call. Callers see it only through the PinLockManager
     * interface.
     */
    public static PinLockManager provideSettings(Context context, SharedPreferences sharedPrefs, TimeSource session) {
        return new LockStateStore(context, sharedPrefs, session);
    }
}
