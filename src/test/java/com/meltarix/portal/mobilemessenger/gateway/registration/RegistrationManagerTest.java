/*
 * Drives registration through RegistrationFixture against StandInServer in four cases: a new
 * account by phone, a wrong verification code, a number the backend refuses, and a phone-number
 * change for an existing account. The rule builds everything fresh for each test, so no account
 * carries over from one test to the next. Results come through RxJava's toBlocking(). A failure is
 * read as the RegistrationError or TokenError in the cause of the RuntimeException it throws.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager.CurrentRegistrationState;
import com.meltarix.portal.mobilemessenger.gateway.token.Credentials;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenError;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {
    /**
     * A mobile number in international form, used for each new account.
     */
    private static final String PHONE = "+4915112345678";

    @Rule
    public final RegistrationFixture app = new RegistrationFixture();

    @Test
    public void newAccountByPhoneLandsInUserPreferencesAndItsTokenLogsIn() throws Exception {
        // The returned state is the one after verification, and it carries the issued tokens.
        CurrentRegistrationState state = app.register(PHONE);

        assertEquals(RegistrationFlowStatuses.SILENT_ACCOUNT_CREATION_SUCCEEDED, state.getRegistrationFlowStatuses());
        // The account comes out branded GMX, which store then writes to the preferences as the
        // brand's domain.
        assertEquals(MailProvider.GMX, state.getBrand());
        app.store(state);
        // isLoggedIn holds once store has saved the login and refresh tokens.
        assertTrue(app.user.isLoggedIn());
        // The label is an address on the server's domain, and the assertion message shows the
        // actual label.
        assertTrue(app.user.getLabel(), app.user.getLabel().endsWith("@" + app.server.getDomain()));
        // A null result means the XMPP login with the stored token succeeded.
        assertNull(app.logIn());
    }

    @Test
    public void wrongCodeIsRefusedAndTheNumberStaysUnregistered() {
        // Only the code is requested here, and the state holds the password that the token request
        // below tries.
        CurrentRegistrationState state = app.manager.registerNewAccountRequestCode(PHONE).toBlocking().single();
        assertEquals(RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED, state.getRegistrationFlowStatuses());
        try {
            // A code that was never sent must fail with a REGISTRATION error whose state is
            // VERIFICATION_CODE_WRONG.
            app.manager.registerNewAccountVerifyCode(state, "WRONG1", app.newPublicKey()).toBlocking().single();
            fail("a wrong code must be refused");
        } catch (RuntimeException e) {
            RegistrationError error = (RegistrationError) e.getCause();
            assertEquals(RegistrationError.Kind.REGISTRATION, error.getKind());
            assertEquals(RegistrationState.VERIFICATION_CODE_WRONG, error.getRegistrationState());
        }
        try {
            // Asking for tokens with the state's password and the gmx brand gets a 401, which
            // shows no account was made for the number.
            app.tokens.requestTokens(new Credentials(null, PHONE, state.getPassword(), "gmx")).toBlocking().single();
            fail("no account may have been made");
        } catch (RuntimeException e) {
            assertEquals(401, ((TokenError) e.getCause()).getErrorCode());
        }
    }

    @Test
    public void numberTheBackendRefusesIsAnHttpError() {
        try {
            // The refusal of "12" comes back with the HTTP kind, not the REGISTRATION kind that a
            // wrong code gives.
            app.manager.registerNewAccountRequestCode("12").toBlocking().single();
            fail("the backend refuses the number");
        } catch (RuntimeException e) {
            assertEquals(RegistrationError.Kind.HTTP, ((RegistrationError) e.getCause()).getKind());
        }
    }

    @Test
    public void changedPhoneNumberIsVerifiedTheSameWayAndKeepsTheAccount() {
        TokenResult first = app.register(PHONE).getTokenResult();
        String newPhone = "+4915187654321";

        // The change is requested with the first account's refresh token and brand, for the new
        // number.
        CurrentRegistrationState state = app.manager
                .updateExistingAccountPhoneRequestCode(first.getRefreshToken(), MailProvider.GMX, newPhone)
                .toBlocking().single();
        assertEquals(RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED, state.getRegistrationFlowStatuses());
        // The code sent to the new number is read from the server, and last() takes the final
        // emission.
        String code = new VerificationCodeFetcher().fetchVerificationCode(newPhone).toBlocking().last();
        TokenResult updated = app.manager.updateExistingAccountPhoneVerifyCode(state, code).toBlocking().single()
                .getTokenResult();

        // The status is read from the state returned by the request step, so verifying moved that
        // same object on to PHONE_FOR_EXISTING_CUSTOMER_UPDATED.
        assertEquals(RegistrationFlowStatuses.PHONE_FOR_EXISTING_CUSTOMER_UPDATED, state.getRegistrationFlowStatuses());
        // The user ID is the same as before, so the same account was kept and now carries the new
        // number.
        assertEquals(first.getUserID(), updated.getUserID());
        assertEquals(newPhone, updated.getPhone());
    }
}
