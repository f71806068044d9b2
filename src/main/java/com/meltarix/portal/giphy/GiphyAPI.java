/*
 * Retrofit interface for the trending and search GIF endpoints. Each call takes paging (limit,
 * offset), the API key and a rating as query parameters, and its response is decoded into a
 * GiphyResult.
 */
package com.meltarix.portal.giphy;

import com.meltarix.portal.giphy.model.GiphyResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GiphyAPI {

    @GET("/v1/gifs/trending")
    Call<GiphyResult> getTrendingGifs(
        @Query("limit") int limit,
        @Query("offset") int offset,
        @Query("api_key") String apiKey,
        @Query("rating") String rating
    );

    @GET("/v1/gifs/search")
    Call<GiphyResult> searchForGifs(
        @Query("q") String query,
        @Query("limit") int limit,
        @Query("offset") int offset,
        @Query("api_key") String apiKey,
        @Query("rating") String rating
    );
}
