package com.meltarix.portal.android.lib.cache;

import java.io.File;

/**
 * Provides the directories and files used by the cache.
 */
public interface FileStorage {

    File getFilesDir();

    File getTempDir();

    File getCacheDir();

    /**
     * Returns the file that backs the given entry key.
     */
    File getCacheFile(String entryKey);

}
