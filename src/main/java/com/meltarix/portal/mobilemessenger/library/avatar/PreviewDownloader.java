/*
 * Implements the OpenGraph parser's Downloader with OkHttp, fetching a URL synchronously and
 * returning the final URL after redirects, the content type and a body stream. IO failures are not
 * thrown; they produce a response with empty strings and an empty stream.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.ogparser.downloader.Downloader;
import com.meltarix.portal.ogparser.downloader.DownloaderResponse;
import com.meltarix.portal.ogparser.downloader.RestrictedSizeSocketFactory;
import com.meltarix.portal.ogparser.downloader.RestrictedSizeSocketFactory2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class PreviewDownloader implements Downloader {
    private final OkHttpClient client = new OkHttpClient();

    public PreviewDownloader() {
        // Plain and TLS connections both go through the ogparser's RestrictedSize socket
        // factories.
        client.setSocketFactory(new RestrictedSizeSocketFactory2());
        client.setSslSocketFactory(new RestrictedSizeSocketFactory());
    }

    @Override
    public final DownloaderResponse download(final String url) {
        final Request request = new Request.Builder()
                .addHeader("User-Agent", "curl/7.47.0")
                .url(url)
                .build();
        try {
            // execute() blocks, so download must not be called on the Android main thread.
            final Response response = client.newCall(request).execute();
            final String finalUrl = response.request().urlString();
            // Falls back to the first entry of DEFAULT_CONTENT_TYPES when the server sends no
            // Content-Type.
            final String contentType = response.header(
                    "Content-Type", Downloader.COMPANION.getDEFAULT_CONTENT_TYPES()[0]
            );
            Logger2.debug2("OGParser", "Content-type: " + contentType);
            // The body stream is handed over open; whoever consumes the DownloaderResponse is
            // responsible for closing it.
            return new DownloaderResponse(finalUrl, contentType, response.body().byteStream());
        } catch (IOException e) {
            e.printStackTrace();
            final byte[] bytes = new byte[0];
            return new DownloaderResponse("", "", new ByteArrayInputStream(bytes));
        }
    }
}
