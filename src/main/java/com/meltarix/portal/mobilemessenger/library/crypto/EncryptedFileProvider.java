/*
 * Gives other readers read-only access to files in the app's files, cache or temp directory,
 * returning a plain descriptor with the file's bytes unchanged. getContentUri builds a URI by
 * appending a file's absolute path to an authority derived from the package name, and openFile
 * reads that path back from the URI. The first openFile call fetches the three directories from
 * the app component under a lock. Every call then checks the mode and that the canonical path lies
 * under one of the directories before opening the file.
 */
package com.meltarix.portal.mobilemessenger.library.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class EncryptedFileProvider extends ContentProvider
{

    /**
     * Every openFile passes through this lock before reading the directory fields, so the values
     * the first caller wrote are visible to later callers.
     */
    private final Object lock = new Object();
    private boolean initialized;
    private String cacheDir;
    private String externalCacheDir;
    private String filesDir;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        synchronized (lock)
        {
            if (!initialized)
            {
                initialized = true;

                {
                    AppComponent component = MessengerLibrary.INSTANCE.getComponent();
                    FileStorage storage = component.getCompatConfig();

                    cacheDir = storage.getCacheDir().getAbsolutePath();
                    externalCacheDir = storage.getTempDir() == null ? cacheDir : storage.getTempDir().getAbsolutePath();
                    // filesDir comes from the message store, while the other two come from
                    // FileStorage; a null temp dir falls back to cacheDir.
                    filesDir = component.getMessageStore().storageDirectories.getFilesDir().getAbsolutePath();
                }
            }
        }

        // Only "r" is accepted, matching the MODE_READ_ONLY open below.
        if (!"r".equals(mode))
        {
            throw new IllegalArgumentException("Only read mode is supported");
        }

        String path = uri.getPath();

        // A null path is rejected here, which is why isPathUnder only checks baseDir for null.
        boolean insideFileDir = path != null
                && (isPathUnder(path, filesDir)
                        || isPathUnder(path, cacheDir)
                        || isPathUnder(path, externalCacheDir));
        if (!insideFileDir)
        {
            // A path outside the directories throws IllegalArgumentException; a missing file
            // inside them surfaces as FileNotFoundException from open instead.
            throw new IllegalArgumentException("Illegal path: " + path);
        }

        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);

    }

    /**
     * Canonical prefix test: with base /app/files, /app/files/a passes, while /app/files2/a and
     * /app/files/../a fail; canonicalisation errors give false.
     */
    private static boolean isPathUnder(String path, String baseDir)
    {
        if (baseDir == null)
        {
            return false;
        }
        try
        {
            String canonicalPath = new File(path).getCanonicalPath();
            String canonicalBase = new File(baseDir).getCanonicalPath();
            String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            return canonicalPath.equals(canonicalBase) || canonicalPath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("Querying is not supported by this ContentProvider");
    }

    @Override
    public String getType(Uri uri)
    {
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Inserting is not supported by this ContentProvider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Deleting is not supported by this ContentProvider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Updating is not supported by this ContentProvider");
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    public static Uri getContentUri(Context context, File path)
    {
        String authority = context.getPackageName() + '.' + EncryptedFileProvider.class.getSimpleName();
        return Uri.parse("content://" + authority + path.getAbsolutePath());
    }
}
