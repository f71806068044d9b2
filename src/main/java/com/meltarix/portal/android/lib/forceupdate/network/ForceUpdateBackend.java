package com.meltarix.portal.android.lib.forceupdate.network;

import f.b_2;
import f.c.f_2;
import f.c.s;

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
    @f_2(a = "{forceUpdate}")
    b_2<List<ForceUpdateConfig>> getForceUpdate(@s(a = "forceUpdate") final String fileName);
}
