/*
 * Holds the OkHttpClient the sender job uses for its requests.
 */
package com.meltarix.portal.brain;

import okhttp3.OkHttpClient;

final class HttpClientHolder {
    final OkHttpClient client;
    HttpClientHolder(OkHttpClient client) {
        this.client = client;
    }
}
