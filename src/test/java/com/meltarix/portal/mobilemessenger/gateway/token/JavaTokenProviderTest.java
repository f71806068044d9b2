/*
 * Checks JavaTokenProvider's renewal against StandInServer in two cases. A login token that the
 * server refuses is renewed from the stored refresh token, and the new token then logs in. An
 * unknown refresh token gets a permanent 401 error. RegistrationFixture gives each test a new
 * server, a new registration flow and new UserPreferences.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.LoginErrorType;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaTokenProviderTest {
    @Rule
    public final RegistrationFixture app = new RegistrationFixture();

    @Test
    public void refusedTokenIsRenewedFromTheLtsTokenAndThenLogsIn() throws Exception {
        // A lifetime of 0 makes the issued login token invalid at once, so the first XMPP login
        // fails with LOGIN_ERROR_INVALID_TOKEN.
        app.server.tokenLifetimeMillis = 0;
        app.store(app.register("+4915112345678"));
        assertEquals(LoginErrorType.LOGIN_ERROR_INVALID_TOKEN, app.logIn());

        // as ServerConnection.renewToken and onTokenRenewed
        app.server.tokenLifetimeMillis = 60000;
        // The refused token is kept to show that renewal issued a different one.
        String refused = app.user.getToken();
        // Renewal uses the refresh token and brand from the preferences, and the 60000 ms lifetime
        // set above keeps the new token valid for the login below.
        TokenResult renewed = app.tokens.renewTokens(new RenewRequest(app.user.getRefreshToken(), app.user.getBrand()))
                .toBlocking().single();
        app.user.setToken(renewed.getLoginToken());
        app.user.setRefreshToken(renewed.getRefreshToken());

        // The renewed user ID equals the label that logIn signs in with.
        assertEquals(app.user.getLabel(), renewed.getUserID());
        assertNotEquals(refused, renewed.getLoginToken());
        assertNull(app.logIn());
    }

    @Test
    public void unknownLtsTokenIsAPermanentErrorWithTheServersReason() {
        try {
            app.tokens.renewTokens(new RenewRequest("unknown", "gmx")).toBlocking().single();
            fail("an unknown lts token must be refused");
        } catch (RuntimeException e) {
            TokenError error = (TokenError) e.getCause();
            assertEquals(401, error.getErrorCode());
            assertEquals("invalid_token", error.getErrorMessage());
            // A 401 with the server's reason invalid_token counts as a permanent error.
            assertTrue(error.isPermanent());
        }
    }
}
