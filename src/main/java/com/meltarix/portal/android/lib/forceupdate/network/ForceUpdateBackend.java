package com.meltarix.portal.android.lib.forceupdate.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

/**
 * Retrofit communication to the forceUpdate backend.
 */
public interface ForceUpdateBackend {

    /**
     * Entry point to call checkForceUpdate endpoint.
     *
     * @param fileName name of the force update file
     * @return forceUpdateConfig.
     */
    @GET("{forceUpdate}")
    Call<List<ForceUpdateConfig>> getForceUpdate(@Path("forceUpdate") final String fileName);
}
