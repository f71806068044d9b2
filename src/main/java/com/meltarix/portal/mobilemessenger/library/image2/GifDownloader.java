package com.meltarix.portal.mobilemessenger.library.image2;

import android.net.Uri;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import d.aa;
import d.ac;
import d.x;
import d.z;

import java.io.IOException;
import java.io.InputStream;

public final class GifDownloader {
    /**
     * Logs under GifRequestHandler's tag, so download and handler messages share one tag.
     */
    private static final String TAG = GifRequestHandler.class.getSimpleName();

    private x client;

    public GifDownloader(x client){
        this.client = client;
    }

    /**
     * Returns the response body stream. A response that fails the check becomes an IOException
     * carrying the response text.
     */
    public final InputStream fetch(Uri uri) throws IOException {
        aa request = new aa.a_2()
                .a(d.d_2.a)
                .a(uri.toString())
                .a();

        ac response = z.a(client, request, false).a();
        Logger2.debug2(TAG, "Loaded " + uri + " with following response: " + response);

        if (!response.a()) {
            throw new IOException("Unexpected code: " + response);
        }

        return response.g.d();
    }
}
