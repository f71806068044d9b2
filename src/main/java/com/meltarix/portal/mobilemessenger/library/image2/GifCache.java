package com.meltarix.portal.mobilemessenger.library.image2;

import com.jakewharton.disklrucache.DiskLruCache;
import org.apache.commons.io.IOUtils;

import okio.ByteString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache for gifs, keyed by the hex digest of the given key.
 */
final class GifCache {

    final DiskLruCache diskCache;

    GifCache(File mediaDir) {
        // One value per entry and no size limit: the caller names none.
        try {
            diskCache = DiskLruCache.open(mediaDir, 1, 1, Long.MAX_VALUE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null on a miss. The returned stream belongs to the snapshot; it is not closed here,
     * so the caller must close it. It supports mark and reset, as GifDrawable's decoder asks.
     */
    final InputStream getStream(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = diskCache.get(toCacheKey(key));
        if (snapshot == null) {
            return null;
        }
        return new BufferedInputStream(snapshot.getInputStream(0));
    }

    /**
     * The editor is committed only after the whole input is copied and the output closed.
     */
    final void put(String key, InputStream stream) throws IOException {
        DiskLruCache.Editor editor = diskCache.edit(toCacheKey(key));
        OutputStream out = editor.newOutputStream(0);
        try {
            IOUtils.copy(stream, out);
            out.close();
        } catch (IOException e) {
            IOUtils.closeQuietly(out);
            editor.abort();
            throw e;
        }
        editor.commit();
    }

    /**
     * get and put both go through this mapping, so the same raw key always reaches the same entry.
     */
    static String toCacheKey(String key) {
        return ByteString.encodeUtf8(key).md5().hex();
    }
}
