package com.meltarix.portal.mobilemessenger.util;

/**
 * The wall clock, in milliseconds; tests put a fixed one in its place.
 */
public class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
