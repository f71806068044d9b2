/*
 * Serves Picasso's http and https links whose last path segment ends in .gif. Each load reads the
 * GIF from the shared GifCache, keyed by the full URI string. On a miss it downloads the GIF,
 * stores it in the cache and reads it back. Picasso gets a single still frame, not the animation.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

class GifRequestHandler extends RequestHandler {

    private static final String TAG = GifRequestHandler.class.getSimpleName();
    private final GifCache cache;
    private final GifDownloader downloader;

    GifRequestHandler(GifDownloader downloader, GifCache cache) {
        super();
        this.cache = cache;
        this.downloader = downloader;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        String path = data.uri.getLastPathSegment();
        if (("http".equals(scheme) || "https".equals(scheme)) && (path != null)) {
            // 4 is the length of ".gif". For "cat.GIF" the last four characters ".GIF" match when
            // case is ignored, while a segment like "gif" is too short and is rejected.
            int gifPeriod = 4;
            if (path.length() < gifPeriod) {
                return false;
            }
            int start = path.length() - gifPeriod;
            int end = path.length();
            String extension = path.substring(start, end);
            boolean canHandle = extension.equalsIgnoreCase(".gif");
            Logger2.debug2(TAG, "Checking if can handle intent for: " + data.uri +
                    ". Can handle: " + canHandle);
            return canHandle;
        } else {
            return false;
        }
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        Uri uri = data.uri;
        Logger2.debug2(TAG, "Loading uri: " + uri);

        InputStream stream = cache.getStream(uri.toString());
        Picasso.LoadedFrom from = Picasso.LoadedFrom.DISK;

        if (stream == null) {
            Logger2.debug2(TAG, "GifCache doesn't contain gif " + uri);
            from = Picasso.LoadedFrom.NETWORK;
            // The download is written fully to the cache and then read back, so both branches
            // decode from a cache stream.
            cache.put(uri.toString(), downloader.fetch(uri));
            stream = cache.getStream(uri.toString());
        } else {
            Logger2.debug2(TAG, "Loaded uri " + uri + " from DISK");
        }

        try {
            GifDrawable gifImage = new GifDrawableBuilder().from(stream).build();
            // Only the current frame goes into the Result. The drawable is recycled right after,
            // and the finally block closes the stream whether decoding succeeds or throws.
            Result result = new Result(gifImage.getCurrentFrame(), from);
            gifImage.recycle();

            return result;
        } finally {
            stream.close();
        }
    }
}
