/*
 * Tests UasLoginProvider and the phone-change flow against a RegistrationFixture rule. Before each
 * test the fixture registers a number, and its refresh token is kept as the LTS token. One test
 * signs in with that token and expects an HSP URL under the fixture server, plus a non-empty
 * hashed account id. The other starts a phone change with an unknown token and expects the failure
 * to be reported as wrong credentials.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationError;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationFixture;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UasLoginProviderTest {
    @Rule
    public final RegistrationFixture app = new RegistrationFixture();
    private String ltsToken;

    @Before
    public void register() {
        // The registration's refresh token is what the provider receives as the LTS token.
        ltsToken = app.register("+4915112345678").getTokenResult().getRefreshToken();
    }

    @Test
    public void signInWithTheLtsTokenGivesTheHspUrlAndTheHashedAccountId() {
        UasLoginProvider provider = new UasLoginProvider(app.context);

        String hspUrl = provider.loginUas(ltsToken, MailProvider.GMX).toBlocking().single();
        // The URL doubles as the assertion message, so a failure shows what was returned.
        assertTrue(hspUrl, hspUrl.startsWith(app.server.getHttpUrl() + "/hsp/"));
        String hashedId = provider.loadHID(ltsToken, "gmx").toBlocking().single();
        assertFalse(hashedId.isEmpty());
    }

    @Test
    public void refusedSignInEndsAPhoneChangeAsWrongCredentials() {
        try {
            app.manager.updateExistingAccountPhoneRequestCode("unknown", MailProvider.GMX, "+4915187654321")
                    .toBlocking().single();
            // Reached only when the blocking call returned a value instead of throwing.
            fail("the sign-in must be refused");
        } catch (RuntimeException e) {
            // The test expects the RegistrationError to be the cause of the thrown
            // RuntimeException; any other cause type fails this cast.
            RegistrationError error = (RegistrationError) e.getCause();
            assertEquals(RegistrationError.Kind.REGISTRATION, error.getKind());
            assertEquals(RegistrationState.CREDENTIALS_WRONG, error.getRegistrationState());
        }
    }
}
