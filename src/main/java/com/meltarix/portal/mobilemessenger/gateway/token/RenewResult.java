/*
 * Gson reads a token renewal response into this object: jabber_token through an annotation, jid
 * and phone by field name, and the error text through RestResult. It carries no lts token, which
 * is why renewTokens reuses the token from the request.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.google.gson.annotations.SerializedName;

public class RenewResult extends RestResult {
    @SerializedName("jabber_token")
    private String jabberToken;

    private String jid;
    private String phone;

    protected RenewResult(String jid, String phone, String jabberToken, String error) {
        super(error);
        this.jabberToken = jabberToken;
        this.jid = jid;
        this.phone = phone;
    }

    public String getJabberToken() {
        return jabberToken;
    }

    public String getJid() {
        return jid;
    }

    public String getPhone() {
        return phone;
    }
}
