/*
 * Manages the messenger's on-disk cache. It resolves two subfolders under the storage cache root
 * and creates them on demand. It empties the temp subfolder in the background as soon as an
 * instance is built, and copies incoming streams into a share_cache folder inside the cache
 * subfolder, returning file Uris. Directory wiping goes through one helper that logs IO failures
 * rather than throwing them. clearAllDirectories and clearShareCache are separate manual cleanups;
 * the first empties the storage roots themselves, not only the messenger subfolders.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.Context;
import android.net.Uri;

import com.meltarix.portal.android.lib.cache.FileStorage;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StreamUtils;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import rx.Completable;
import rx.schedulers.Schedulers;

public class CacheManager {
    private static final String TAG = "m";
    public final Context context;
    public final FileStorage storageDirectories;

    /**
     * The fields must be assigned before the background clear starts, because clearCache reads
     * storageDirectories through getTempDirectory. The clear runs on the io scheduler so
     * construction does not wait on disk work.
     */
    @Inject
    public CacheManager(Context context, FileStorage storageDirectories) {
        this.context = context;
        this.storageDirectories = storageDirectories;
        // Clear the temp directory in the background on creation
        Completable.fromAction(this::clearCache).subscribeOn(Schedulers.io()).subscribe(CacheManager::onCacheCleared, CacheManager::onCacheClearFailed);
    }

    private void clearCache() {
        deleteDirectoryContents(getTempDirectory());
    }

    private static void onCacheCleared() {
        Logger2.verbose2(TAG, "Cleared cache");
    }

    private static void onCacheClearFailed(Throwable th) {
        Logger2.error(TAG, "Clearing cache failed", th);
    }

    /**
     * Creates the folder on demand, so callers can expect it to exist unless mkdirs fails.
     * getTempDirectory below follows the same pattern for messenger-temp.
     */
    public final File getCacheDirectory() {
        File file = new File(this.storageDirectories.getCacheDir(), "messenger-cache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public final File getTempDirectory() {
        File file = new File(this.storageDirectories.getCacheDir(), "messenger-temp");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Empties the cache, temp and files roots of FileStorage. This also wipes messenger-cache and
     * messenger-temp, which live under the cache root.
     */
    public final void clearAllDirectories() {
        deleteDirectoryContents(this.storageDirectories.getCacheDir());
        deleteDirectoryContents(this.storageDirectories.getTempDir());
        deleteDirectoryContents(this.storageDirectories.getFilesDir());
    }

    /**
     * Removes everything inside the directory but keeps the directory itself. A missing path or a
     * plain file is logged and skipped, and an IOException from cleanDirectory is logged rather
     * than rethrown.
     */
    private static void deleteDirectoryContents(File file) {
        if (!file.exists() || !file.isDirectory()) {
            Logger2.error(TAG, "Error cleaning messenger directories, directory does not exist or is a file");
            return;
        }
        Logger2.debug2(TAG, "Deleting " + file.listFiles().length + " files in " + file.getName());
        try {
            org.apache.commons.io.FileUtils.cleanDirectory(file);
        } catch (IOException e) {
            Logger2.error(TAG, "Error deleting in " + file.getName(), e);
        }
    }

    /**
     * Copies the whole stream into share_cache/fileName, replacing any file of that name. The
     * input stream is closed on both success and failure, so the caller gives up ownership of it.
     */
    public final Uri saveToShareCache(InputStream inputStream, String fileName) throws IOException {
        File file = new File(new StringBuilder().append(getCacheDirectory()).append(File.separator).append("share_cache").toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(file, fileName);
        okio.Source source = null;
        okio.BufferedSink sink = null;
        try {
            source = okio.Okio.source(inputStream);
            sink = okio.Okio.buffer(okio.Okio.sink(file));
            sink.writeAll(source);
            sink.flush();
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(source);
            StreamUtils.closeQuietly(sink);
            return Uri.fromFile(file);
        } catch (Throwable th) {
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(source);
            StreamUtils.closeQuietly(sink);
            throw th;
        }
    }

    /**
     * Deletes only plain files lying directly in share_cache; subfolders and their contents stay.
     * listFiles yields null when the folder does not exist, in which case there is nothing to
     * delete.
     */
    public final void clearShareCache() {
        File[] listFiles = new File(new StringBuilder().append(getCacheDirectory()).append(File.separator).append("share_cache").toString()).listFiles();
        if (listFiles == null) {
            return;
        }
        int length = listFiles.length;
        for (int i = 0; i < length; i++) {
            File file = listFiles[i];
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }
}
