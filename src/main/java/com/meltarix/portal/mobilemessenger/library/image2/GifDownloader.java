/*
 * Downloads a GIF over HTTP with the given OkHttp client, bypassing the HTTP cache, and returns
 * the response body as a stream.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;

public final class GifDownloader {
    private static final String TAG = GifRequestHandler.class.getSimpleName();

    private OkHttpClient client;

    public GifDownloader(OkHttpClient client){
        this.client = client;
    }

    public final InputStream fetch(Uri uri) throws IOException {
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(uri.toString())
                .build();

        // execute blocks the calling thread, which is a Picasso worker when GifRequestHandler
        // calls this method.
        Response response = client.newCall(request).execute();
        Logger2.debug2(TAG, "Loaded " + uri + " with following response: " + response);

        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code: " + response);
        }

        // Only a successful response reaches this line. The caller owns the body stream, and
        // closing it releases the response.
        return response.body().byteStream();
    }
}
