/*
 * Adds the X-UI-APP header to every request that passes through this OkHttp interceptor, replacing
 * any value already set under that name.
 */
package com.meltarix.portal.mobilemessenger.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the client identification header X-UI-APP with every request.
 */
public final class ServiceClient implements Interceptor {
    private final String clientIdentification;

    public ServiceClient(String clientIdentification) {
        this.clientIdentification = clientIdentification;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // OkHttp requests cannot be changed in place, so a copy with the header is built and
        // handed on down the chain.
        return chain.proceed(chain.request().newBuilder().header("X-UI-APP", clientIdentification).build());
    }
}
