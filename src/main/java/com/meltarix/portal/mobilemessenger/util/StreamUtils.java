package com.meltarix.portal.mobilemessenger.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers shared by the messenger's parts.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Closes the stream if there is one; a failure to close is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that will not close
            }
        }
    }
}
