/*
 * Fetches the real emotion configuration from one fixed server URL and parses the JSON body with
 * Gson. The version argument is not sent with the request. It is only compared with the parsed
 * version afterwards, and a match yields an empty response carrying that version, so callers find
 * nothing to merge.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public final class RealEmotionRemoteSource implements RealEmotionApi {

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final String serverUrl;

    @Inject
    public RealEmotionRemoteSource(OkHttpClient httpClient, String serverUrl, Gson gson) {
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.gson = gson;
    }

    @Override
    @Nonnull
    public final RealEmotionsResponse fetchRealEmotions(int version) throws IOException {
        final Request request = new Request.Builder()
                .url(serverUrl)
                .build();
        final Response okResponse = httpClient.newCall(request).execute();
        final RealEmotionsResponse response;
        // The body is closed in finally even when the status check throws.
        try {
        if (!okResponse.isSuccessful()) {
            throw new IOException("Failed to get config from server: " + okResponse.code());
        }
        response = gson.fromJson(
                okResponse.body().charStream(), RealEmotionsResponse.class);
        } finally {
            okResponse.body().close();
        }

        if (response.version == version) {
            // return empty response
            return RealEmotionsResponse.empty(version);
        }
        return response;
    }
}
