package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * Base of the token API's JSON answers: an error answer carries only {"error": "..."}.
 */
public class RestResult {

    private String error;

    protected RestResult(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
