package com.meltarix.portal.mobilemessenger.gateway.token;

import java.io.Serializable;

/**
 * Returned ltsToken has to be used for login.
 */
public class TokenResult implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    static final long serialVersionUID = 14443L;

    private String refreshToken;
    private String loginToken;
    private String userID;
    private String phone;

    /**
     * JavaTokenProvider passes the lts token as refreshToken and the jabber token as loginToken.
     */
    public TokenResult(String refreshToken, String loginToken, String userID, String phone) {
        this.refreshToken = refreshToken;
        this.loginToken = loginToken;
        this.userID = userID;
        this.phone = phone;
    }

    /**
     * returned refresh token which can be used for future login.
     *
     * @return refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * login token for jabber.
     *
     * @return login token
     */
    public String getLoginToken() {
        return loginToken;
    }

    /**
     * user id determined by auth server.
     *
     * @return user id
     */
    public String getUserID() {
        return userID;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof TokenResult) {

            TokenResult result = (TokenResult) obj;
            // Phone may be null on either side, and both null counts as equal; the other three
            // fields are compared with equals.
            return  result.getRefreshToken().equals(refreshToken) &&
                    result.getLoginToken().equals(loginToken) &&
                    result.getUserID().equals(userID)  &&
                    (phone == null && result.getPhone() == null || result.getPhone() != null && result.getPhone().equals(phone));

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with factor 31, each null counting as 0, so an all-null result
        // hashes to 0.
        return (((refreshToken != null ? refreshToken.hashCode() : 0) * 31 +
                (loginToken != null ? loginToken.hashCode() : 0)) * 31 +
                (userID != null ? userID.hashCode() : 0)) * 31 +
                (phone != null ? phone.hashCode() : 0);
    }

}
