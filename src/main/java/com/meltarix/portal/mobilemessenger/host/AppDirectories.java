/*
 * Adapts an Android Context to the FileStorage interface, answering each directory request
 * directly from the context or from ContextCompat, with nothing cached.
 */
package com.meltarix.portal.mobilemessenger.host;

import android.content.Context;

import com.meltarix.portal.android.lib.cache.FileStorage;

import java.io.File;

public final class AppDirectories implements FileStorage {
    private final Context context;

    public AppDirectories(Context context) {
        this.context = context;
    }

    @Override
    public File getCacheDir() {
        return context.getCacheDir();
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }

    @Override
    public File getTempDir() {
        // Index 0 is the primary external storage volume.
        return androidx.core.content.ContextCompat.getExternalCacheDirs(context)[0];
    }

    @Override
    public File getCacheFile(String file) {
        // The file argument is passed as the directory type, and index 0 picks the primary volume.
        return androidx.core.content.ContextCompat.getExternalFilesDirs(context, file)[0];
    }
}
