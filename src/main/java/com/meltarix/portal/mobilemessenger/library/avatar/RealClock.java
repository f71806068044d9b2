package com.meltarix.portal.mobilemessenger.library.avatar;

import android.os.SystemClock;

public final class RealClock implements TimeSource {

    @Override
    public long getCurrentTimeMillis() {
        // Wall-clock time, which can jump when the device time changes.
        return System.currentTimeMillis();
    }

    @Override
    public long getTimeMillis() {
        // Monotonic time since boot, including deep sleep. Suitable for measuring intervals.
        return SystemClock.elapsedRealtime();
    }
}
