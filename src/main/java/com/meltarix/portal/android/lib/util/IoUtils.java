package com.meltarix.portal.android.lib.util;

import timber.log.Timber;

import java.io.Closeable;

/**
 * Input and Output utility methods.
 */
public final class IoUtils {

    /**
     * Closes the closeable without passing the exception to the caller.
     *
     * @param closeable the closeable to close
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            // instanceof is false for null, so passing null does nothing.
            if (closeable instanceof Closeable) {
                closeable.close();
            }
        } catch (Exception exc) {
            // Any exception from close is handed to Timber.d and never rethrown.
            Timber.d(exc, "Error during close");
        }
    }
}
