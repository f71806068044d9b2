package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import d.aa;
import d.ac;
import d.ad;
import d.x;
import d.z;

import e.f_2;
import e.m;

import java.io.File;
import java.io.IOException;

public final class RealEmotionPreviewCache {

    private final File cacheDir;
    private final x httpClient;

    public RealEmotionPreviewCache(final File appCacheDir, final x httpClient) {
        // All previews live in the RE-Preview subdirectory of the given cache dir.
        this.cacheDir = new File(appCacheDir, "RE-Preview");
        this.httpClient = httpClient;
    }

    /**
     * Returns the file path as a string. Throws IOException when the dir cannot be made, the
     * request fails, the body is null, or the file cannot be replaced.
     */
    public final String downloadPreview(final String previewUrl) throws IOException {
        boolean cacheDirReady = true;
        if (!cacheDir.exists()) {
            cacheDirReady = cacheDir.mkdirs();
        }
        if (!cacheDirReady) {
            throw new IOException("Cache dir is not yet created!");
        }

        aa request = new aa.a_2()
                .a(previewUrl)
                .a(d.d_2.a)
                .a();
        ac okResponse = z.a(httpClient, request, false).a();
        if (!okResponse.a()) {
            throw new IOException("Failed to load preview file");
        }
        ad body = okResponse.g;
        if (body == null) {
            throw new IOException("Failed to load preview file");
        }
        final File previewFile = new File(cacheDir, f_2.a(previewUrl).c().f());
        // An existing file for the same URL is removed first, because createNewFile returns false
        // when the file already exists.
        if (previewFile.exists()) {
            if (!previewFile.delete()) {
                // Cant't remove already existing file!
                throw new IOException("File already exists, failed to delete it!");
            }
        }
        if (previewFile.createNewFile()) {
            try {
                e.e_2 source = m.a(m.a(body.d()));
                e.d_2 sink = m.a(m.b(previewFile));
                // The sink is closed before the source so the copied data is written out. The body
                // is closed in finally even when the copy throws.
                sink.a(source);

                // write file
                sink.close();
                source.close();
                return previewFile.toString();
            } finally {
                // close the body within no matter of error state
                body.close();
            }
        } else {
            throw new IOException("Failed to create preview file in cache!");
        }
    }

    /**
     * Returns true for null. Returns false when the file is absent or cannot be deleted.
     */
    public static boolean deletePreviewFile(String previewFilePath) {
        if (previewFilePath == null) {
            //ignore
            return true;
        }
        final File previewFile = new File(previewFilePath);
        return previewFile.exists() && previewFile.delete();
    }
}
