/*
 * Body of the renewal POST, written by Gson as brand and lts_token. equals compares both fields
 * through the getters. hashCode combines them null-safely as brand hash times 31 plus token hash,
 * where a null field adds 0.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.google.gson.annotations.SerializedName;

/**
 * Http POST renew request parameters.
 */
public class PostRenewRequest {
    private String brand;

    @SerializedName("lts_token")
    private String ltsToken;

    public PostRenewRequest(String brand, String ltsToken) {
        this.brand = brand;
        this.ltsToken = ltsToken;
    }

    public String getBrand() {
        return brand;
    }

    public String getLtsToken() {
        return ltsToken;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof PostRenewRequest) {

            PostRenewRequest request = (PostRenewRequest) obj;
            return request.getLtsToken().equals(ltsToken) && request.getBrand().equals(brand);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // With a brand hash of 2 and a token hash of 5, the result is 2 * 31 + 5 = 67.
        return (brand != null ? brand.hashCode() : 0) * 31 + (ltsToken != null ? ltsToken.hashCode() : 0);
    }
}
