/*
 * Serves files from the app's cache or temp directory as decrypted streams through a content
 * provider that only supports read-only opens. The first openFile call runs initialize once; it
 * injects the CryptoHelper and FileStorage and records the two allowed directories. Each call then
 * checks the mode and that the canonical path lies under one of those directories. It creates a
 * pipe, hands the file stream and the pipe's write end to a StreamConsumer on a one-thread
 * executor, and returns the read end at once, so decryption runs while the caller reads. Query,
 * insert, delete and update always throw.
 */
package com.meltarix.portal.mobilemessenger.library.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class CryptoFileProvider extends ContentProvider {

    private static final String TAG = "CryptoFileProvider";

    public static String authority;
    public static Uri contentUri;
    /**
     * Read without locking as a fast path in openFile; initialize checks it again under the object
     * lock, so setup runs at most once.
     */
    private volatile boolean initialized;

    @Inject
    public CryptoHelper decryptor;
    @Inject
    public FileStorage storage;

    /**
     * Absolute paths filled in by initialize and read under the object lock in openFile;
     * externalCacheDir falls back to cacheDir when the storage has no temp dir.
     */
    private String cacheDir;
    private String externalCacheDir;
    /**
     * One worker thread, so decryptions for concurrent opens run one after another, and a later
     * open's data only starts flowing once earlier streams finish.
     */
    private ExecutorService executor;

    public static void setAuthority(String authority) {
        CryptoFileProvider.authority = authority + "." + CryptoFileProvider.class.getSimpleName();
        CryptoFileProvider.contentUri = Uri.parse("content://" + CryptoFileProvider.authority);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Setup runs before the mode and path checks, so even a rejected request triggers
        // injection.
        if (!initialized) {
            initialize();
        }

        ParcelFileDescriptor[] pipe = null;

        // A pipe only carries data one way, so any mode other than "r", including "rw", is
        // refused.
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Only read mode is supported");
        }

        String path = uri.getPath();

        Logger2.debug2(TAG, "Loaded path: " + path);

        boolean insideCacheDir;
        synchronized (this) {
            // Both checks compare canonical paths, so a path like <cache>/../files/x resolves
            // outside the cache and is refused with IllegalArgumentException rather than
            // FileNotFoundException.
            insideCacheDir = isPathUnder(path, cacheDir) || isPathUnder(path, externalCacheDir);
            if (!insideCacheDir) {
                Logger2.error(TAG, "The path is not allowed. Access to the cache directory allowed only. Path:" + path);
                throw new IllegalArgumentException("The path is not allowed. Access to the cache directory allowed only");
            }
        }

        try {
            // pipe[0] is the read end handed to the caller and pipe[1] the write end; wrapping
            // pipe[1] in AutoCloseOutputStream means closing that stream closes the descriptor,
            // which the reader sees as end of file.
            pipe = ParcelFileDescriptor.createPipe();
            StreamConsumer consumer = new StreamConsumer(
                    decryptor,
                    new BufferedInputStream(new FileInputStream(new File(path))),
                    new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            );
            executor.execute(consumer);
        } catch (IOException e) {
            Logger2.error(TAG, "Exception opening pipe", e);
            if (pipe != null) {
                IOUtils.closeQuietly(pipe[0]);
                IOUtils.closeQuietly(pipe[1]);
            }
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }

        // Returned before any data is written; reads block until the consumer writes or closes the
        // other end.
        return pipe[0];
    }

    /**
     * Example with base /data/cache: /data/cache/a.bin passes, /data/cache2/a.bin fails because
     * the prefix carries the separator (/data/cache/), and /data/cache/../x becomes /data/x and
     * fails. Null inputs and canonicalisation errors give false.
     */
    private static boolean isPathUnder(String path, String baseDir) {
        if (path == null || baseDir == null) {
            return false;
        }
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            String canonicalBase = new File(baseDir).getCanonicalPath();
            String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            return canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized, and it re-checks the flag so that concurrent first opens set up only once;
     * injection must come before storage is read, since storage is an injected field.
     */
    private synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        executor = Executors.newFixedThreadPool(1);
        MessengerLibrary.INSTANCE.getComponent().injectCryptoFileProvider(this);
        cacheDir = storage.getCacheDir().getAbsolutePath();
        externalCacheDir = storage.getTempDir() == null ? cacheDir : storage.getTempDir().getAbsolutePath();
    }

    /**
     * The total wait is about two seconds: one for queued and running decryptions to finish, and
     * one more after they are interrupted.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        executor.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!executor.awaitTermination(1, TimeUnit.SECONDS))
                    Logger2.error(TAG, "Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The provider is just for returning the decrypted files.
        throw new UnsupportedOperationException("The provider is not for querying");
    }

    /**
     * Example: a URI ending in photo.jpg gives image/jpeg; an unknown or missing extension gives
     * null.
     */
    @Override
    public String getType(Uri uri) {
        // We are assuming that the content type is correct
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is just for returning the decrypted files.
        throw new UnsupportedOperationException("The provider is not for inserting");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is just for returning the decrypted files.
        throw new UnsupportedOperationException("The provider is not for deleting");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // The provider is just for returning the decrypted files.
        throw new UnsupportedOperationException("The provider is not for updating");
    }

    /**
     * No setup here; dependencies and directories are filled in on the first openFile call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Runs on the executor thread, decrypting one file into the pipe's write end through
     * CryptoHelper.decryptStreamTo, and owns both streams, closing them however decryption ends.
     */
    static class StreamConsumer implements Runnable {

        private static final String TAG = "CryptoFileProvider$a";

        private final InputStream input;
        private final OutputStream output;
        private final CryptoHelper decryptor;


        StreamConsumer(CryptoHelper decryptor, InputStream in, OutputStream out) {
            this.input = in;
            this.output = out;
            this.decryptor = decryptor;
        }

        public void run() {
            try {
                decryptor.decryptStreamTo(input, output);
                output.flush();
            } catch (GeneralSecurityException | IOException e) {
                // A write fails with "Broken pipe" when the reader closes its end early, so that
                // case is not logged; on any failure the reader just sees the stream end early.
                String message = e.getMessage();
                if (message == null || !message.contains("Broken pipe"))
                    Logger2.error(TAG, "Problem decrypting locally stored file: " + message);
            } finally {
                // Closing output closes pipe[1], which signals end of file; without it the reader
                // would block waiting for more data.
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
    }
}
