/*
 * Gson reads a token creation response into this object: jabber_token and lts_token through
 * annotations, jid by its field name, and the error text through RestResult. JavaTokenProvider
 * maps it to a TokenResult.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.google.gson.annotations.SerializedName;

/**
 * Token result pojo with error handling.
 */
public class CreateResult extends RestResult {

    @SerializedName("jabber_token")
    private String jabberToken;

    @SerializedName("lts_token")
    private String ltsToken;

    private String jid;

    protected CreateResult(String jid, String jabberToken, String ltsToken, String error) {
        super(error);
        this.jid = jid;
        this.jabberToken = jabberToken;
        this.ltsToken = ltsToken;
    }

    public String getJid() {
        return jid;
    }

    public String getJabberToken() {
        return jabberToken;
    }

    public String getLtsToken() {
        return ltsToken;
    }

}
