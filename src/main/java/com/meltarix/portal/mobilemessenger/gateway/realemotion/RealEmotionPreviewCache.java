/*
 * Downloads preview images into a sub-directory of the app cache and removes them again.
 * downloadPreview creates the directory on demand, fetches the URL while bypassing the HTTP cache,
 * and writes the body to a file named by the hex MD5 of the URL. The same URL therefore always
 * maps to the same path, and a fresh download replaces the earlier file. It returns that path,
 * which callers keep on the item and later pass to deletePreviewFile.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import java.io.File;
import java.io.IOException;

public final class RealEmotionPreviewCache {

    private final File cacheDir;
    private final OkHttpClient httpClient;

    public RealEmotionPreviewCache(final File appCacheDir, final OkHttpClient httpClient) {
        this.cacheDir = new File(appCacheDir, "RE-Preview");
        this.httpClient = httpClient;
    }

    public final String downloadPreview(final String previewUrl) throws IOException {
        boolean cacheDirReady = true;
        // mkdirs returns false when it cannot create the directory, and that result is turned into
        // an IOException below.
        if (!cacheDir.exists()) {
            cacheDirReady = cacheDir.mkdirs();
        }
        if (!cacheDirReady) {
            throw new IOException("Cache dir is not yet created!");
        }

        // FORCE_NETWORK skips OkHttp's response cache, so a changed image at an unchanged URL is
        // fetched fresh.
        Request request = new Request.Builder()
                .url(previewUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        Response okResponse = httpClient.newCall(request).execute();
        if (!okResponse.isSuccessful()) {
            okResponse.close();
            throw new IOException("Failed to load preview file");
        }
        ResponseBody body = okResponse.body();
        if (body == null) {
            throw new IOException("Failed to load preview file");
        }
        // The name is the MD5 of the URL's UTF-8 bytes as 32 lowercase hex characters, which keeps
        // any URL characters out of the file name.
        final File previewFile = new File(cacheDir, ByteString.encodeUtf8(previewUrl).md5().hex());
        // A file from an earlier download of the same URL is removed first, because createNewFile
        // returns false when the file already exists.
        if (previewFile.exists()) {
            if (!previewFile.delete()) {
                // Cant't remove already existing file!
                throw new IOException("File already exists, failed to delete it!");
            }
        }
        if (previewFile.createNewFile()) {
            try {
                // Both streams are closed in the inner finally and the body in the outer one, so
                // an error during writeAll still releases the connection.
                BufferedSource source = Okio.buffer(Okio.source(body.byteStream()));
                BufferedSink sink = Okio.buffer(Okio.sink(previewFile));
                try {
                    sink.writeAll(source);
                } finally {
                    // write file
                    sink.close();
                    source.close();
                }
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
     * Returns true for a null path. Otherwise it returns true only if the file existed and was
     * deleted, so an already-missing file reports false.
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
