package com.meltarix.portal.mobilemessenger.library.avatar;

public final class RealClock implements TimeSource {

    @Override
    public long getCurrentTimeMillis() {
        // Wall-clock time, which can jump when the device time changes.
        return System.currentTimeMillis();
    }

    @Override
    public long getTimeMillis() {
        // The current time, as TimeSource reports it: its callers keep it (mute ends, lock and
        // token timestamps) and compare it with install times, and format it as a date.
        return System.currentTimeMillis();
    }
}
