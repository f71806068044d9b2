/*
 * Sink for plain log lines. Logger2 passes android.util.Log priority constants as the level.
 */
package com.meltarix.portal.mobilemessenger.gateway.log;

public interface LogTarget {
    void write(int level, String tag, String message, Throwable throwable);
}
