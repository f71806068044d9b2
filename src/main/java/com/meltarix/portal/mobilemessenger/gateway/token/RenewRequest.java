/*
 * Caller-side renewal parameters. The constructor takes (ltsToken, brand), the opposite order to
 * PostRenewRequest, and hashCode likewise puts ltsToken first: token hash times 31 plus brand
 * hash. equals requires both fields to match.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.google.gson.annotations.SerializedName;

public class RenewRequest {
    @SerializedName("lts_token")
    private String ltsToken;
    private String brand;

    public RenewRequest(String ltsToken, String brand) {
        this.ltsToken = ltsToken;
        this.brand = brand;
    }

    public String getLtsToken() {
        return ltsToken;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RenewRequest) {

            RenewRequest request = (RenewRequest) obj;
            return request.getBrand().equals(brand) && request.getLtsToken().equals(ltsToken);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (ltsToken != null ? ltsToken.hashCode() : 0) * 31 + (brand != null ? brand.hashCode() : 0);
    }
}
