package com.meltarix.portal.android.lib.util;

import g.a.a_2;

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
            // Any exception from close is handed to a_2.a and never rethrown.
            a_2.a(exc, "Error during close");
        }
    }
}
