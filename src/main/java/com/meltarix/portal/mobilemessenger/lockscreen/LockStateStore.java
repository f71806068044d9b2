/*
 * Implements PinLockManager on top of shared preferences, storing a lock flag and the time it was
 * set. isLocked reports locked only when the lock is enabled, the flag is set and at least 30000
 * ms have passed since that time, which gives a grace period. addListener opens LockScreenActivity
 * with request code 3, and reset backdates the timestamp so the next check locks at once.
 */
package com.meltarix.portal.mobilemessenger.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.R;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.pinlock.BasePinLockFragment;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.ui.activities.LockScreenActivity;

import javax.inject.Inject;

public final class LockStateStore implements PinLockManager {
    private final SharedPreferences preferences;
    private final Context context;
    private final TimeSource clock;

    @Inject
    public LockStateStore(Context context, SharedPreferences preferences, TimeSource clock) {
        // The application context is kept so that the store does not hold on to a shorter-lived
        // context passed in.
        this.context = context.getApplicationContext();
        this.preferences = preferences;
        this.clock = clock;
    }

    @Override
    public boolean isEnabled() {
        return preferences.getBoolean("STORE_PIN_ENABLED", false);
    }

    @Override
    public boolean isLocked() {
        if (isEnabled()) {
            boolean shouldBeLocked = preferences.getBoolean(
                    context.getString(R.string.shared_pref_should_be_locked), true);
            // The default is the current time, so a missing timestamp gives an elapsed time of 0
            // and no lock. For example, locked at t=1000 and checked at t=20000 gives 19000, so
            // false; checked at t=31000 gives 30000, so true.
            long timestamp = preferences.getLong(
                    context.getString(R.string.shared_pref_should_be_locked_timestamp),
                    clock.getTimeMillis());

            return shouldBeLocked && clock.getTimeMillis() - timestamp >= 30000L;
        }

        return false;
    }

    @Override
    public void setLocked(boolean locked) {
        preferences.edit().putBoolean(
                context.getString(R.string.shared_pref_should_be_locked), locked).apply();

        // Only locking records a time. Unlocking leaves the old timestamp, which has no effect
        // while the flag is false.
        if (locked) {
            preferences.edit().putLong(
                    context.getString(R.string.shared_pref_should_be_locked_timestamp),
                    clock.getTimeMillis()).apply();
        }
    }

    @Override
    public void addListener(BasePinLockFragment fragment) {
        boolean fingerprintEnabled = preferences.getBoolean("store_fingerprint_enabled", false);
        Intent intent = new Intent(fragment.getActivity(), LockScreenActivity.class);
        // The extra is added only when the fingerprint preference is true.
        if (fingerprintEnabled) {
            intent.putExtra("extra_is_fingerprint_lock", true);
        }
        fragment.startActivityForResult(intent, 3);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void reset() {
        // The timestamp is set back by exactly the grace period, so the elapsed time is already
        // 30000 ms and isLocked returns true whenever the lock is enabled. commit writes
        // synchronously, so the state is saved before reset returns.
        long timestamp = clock.getTimeMillis() - 30000L;
        preferences.edit().putBoolean(context.getString(R.string.shared_pref_should_be_locked), true)
                .putLong(context.getString(R.string.shared_pref_should_be_locked_timestamp), timestamp)
                .commit();
    }
}
