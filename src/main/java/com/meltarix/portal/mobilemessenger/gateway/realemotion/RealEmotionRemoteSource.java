package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import d.aa;
import d.ac;
import d.x;
import d.z;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public final class RealEmotionRemoteSource implements RealEmotionApi {

    private final x httpClient;
    private final com.google.a.e_2 gson;
    private final String serverUrl;

    @Inject
    public RealEmotionRemoteSource(x httpClient, String serverUrl, com.google.a.e_2 gson) {
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.gson = gson;
    }

    @Override
    @Nonnull
    public final RealEmotionsResponse fetchRealEmotions(int version) throws IOException {
        final aa request = new aa.a_2()
                .a(serverUrl)
                .a();
        final ac okResponse = z.a(httpClient, request, false).a();
        // The body is read only after this check. A failed check throws an IOException carrying
        // okResponse.c.
        if (!okResponse.a()) {
            throw new IOException("Failed to get config from server: " + okResponse.c);
        }
        final RealEmotionsResponse response = gson.a(
                okResponse.g.e(), RealEmotionsResponse.class);
        okResponse.g.close();

        // If the server version equals the caller's, an empty response is returned with that same
        // version.
        if (response.version == version) {
            // return empty response
            return RealEmotionsResponse.empty(version);
        }
        return response;
    }
}
