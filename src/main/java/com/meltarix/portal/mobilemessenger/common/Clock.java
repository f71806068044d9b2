package com.meltarix.portal.mobilemessenger.common;

/**
 * The wall clock in milliseconds, as library.avatar's TimeSource extends it.
 */
public interface Clock {

    long getCurrentTimeMillis();

}
