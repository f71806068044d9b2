package com.meltarix.portal.mobilemessenger.util;

import android.system.ErrnoException;
import android.system.Os;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    /** Copies everything left in the input to the output and returns the number of bytes. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /** Closes the stream if there is one; a failure to close (e.g. to flush) is thrown. */
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /** The size in bytes of the file open on the descriptor. */
    public static long length(FileDescriptor fd) throws IOException {
        try {
            return Os.fstat(fd).st_size;
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
    }
}
