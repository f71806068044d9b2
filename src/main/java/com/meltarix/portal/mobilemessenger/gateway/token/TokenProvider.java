/*
 * Base of the token API clients. It keeps the server URL given at construction and leaves three
 * Observable-returning calls to subclasses: one creates tokens from credentials, and two renew
 * them from a RenewRequest.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import rx.Observable;

/**
 * Token API: creates tokens from credentials and renews them from an lts token.
 */
public abstract class TokenProvider {

    private final String serverUrl;

    protected TokenProvider(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public abstract Observable<TokenResult> requestTokens(Credentials credentials);

    public abstract Observable<TokenResult> renewTokens(RenewRequest renewRequest);

    public abstract Observable<TokenResult> renewTokensWithRetry(RenewRequest request, int baseIntervalInMs,
                                                                 int maxIntervalInMs);
}
