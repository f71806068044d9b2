/*
 * Builds a GiphyAPI from a base URL and an OkHttp client with Gson decoding. It keeps the API key
 * alongside, since every GiphyAPI method expects the key as a parameter.
 */
package com.meltarix.portal.giphy;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class GiphyService {
    public static final Companion Companion = new Companion();
    public final String apiKey;
    public final GiphyAPI api;

    public GiphyService(String apiKey, String giphyEndpointUrl, OkHttpClient okHttpClient) {
        this.apiKey = apiKey;
        this.api = new Retrofit.Builder().baseUrl(giphyEndpointUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build().create(GiphyAPI.class);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
