package com.meltarix.portal.brain;

import d.x;

/**
 * Shares one client across all requests of a single job run.
 */
final class HttpClientHolder {
    final x client;
    HttpClientHolder(x client) {
        this.client = client;
    }
}
