/*
 * Holds a user id, display name and token; the token is private with no accessor and is set only
 * through the constructor.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

public final class AccountCredentials {
    public String userId;
    private String token;
    public String displayName;

    /**
     * The arguments come in the order id, name, token, not in field order.
     */
    public AccountCredentials(String userId, String displayName, String token) {
        this.userId = userId;
        this.displayName = displayName;
        this.token = token;
    }
}
