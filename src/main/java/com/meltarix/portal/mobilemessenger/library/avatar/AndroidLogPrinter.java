/*
 * Routes log records to the Android system log by priority: debug, info, warn and error each go to
 * their matching Log call, verbose records are dropped, and any other priority is written at debug
 * level.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.annotation.SuppressLint;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.gateway.log.LogTarget;

public final class AndroidLogPrinter implements LogTarget {

    @SuppressLint("LogNotTimber")
    @Override
    public final void write(int priority, String tag, String message, Throwable t) {
        switch (priority) {
            case Log.DEBUG:
                Log.d(tag, message, t);
                break;
            case Log.ERROR:
                Log.e(tag, message, t);
                break;
            case Log.INFO:
                Log.i(tag, message, t);
                break;
            case Log.WARN:
                Log.w(tag, message, t);
                break;
            case Log.VERBOSE:
                break;
            // Unknown priorities, ASSERT among them, fall back to debug level instead of being
            // lost.
            default:
                Log.d(tag, message, t);
                break;
        }
    }
}
