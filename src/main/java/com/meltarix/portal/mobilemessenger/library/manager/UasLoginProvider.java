/*
 * Logs into the UAS server with a mobile token and reads values from the resulting
 * PersonalContext. loginUas and loadHID both go through performLogin, which picks the server URL
 * and a service id for the mail provider. performLogin then either takes a result from the login
 * handler's executor or posts a token form and, on success, follows the response's Location to
 * load the context. loginUas emits the registration service base URI or null, and loadHID emits
 * the hashed account id parsed from the account id JSON. Both do blocking work on the subscribing
 * thread, since neither Observable sets a scheduler.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.lib.login.LoginHandler;
import com.meltarix.portal.android.lib.pacs.PersonalContext;
import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;

import timber.log.Timber;

public final class UasLoginProvider implements LoginLogicProvider {

    final Context context;

    public UasLoginProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Observable<String> loginUas(final String token, final MailProvider mailProvider) {
        // doLogin emits at most one value and then completes or errors, so no backpressure
        // buffering is set up.
        return Observable.create(emitter -> doLogin(token, mailProvider, emitter), Emitter.BackpressureMode.NONE);
    }

    private void doLogin(String token, MailProvider mailProvider, Emitter emitter) {
        try {
            // A forced logout reported by the handler becomes a LoginException error on the same
            // emitter; its message is kept and its code is dropped.
            PersonalContext personalContext = performLogin(token, mailProvider, (message, code) -> emitLoginError(emitter, message, code));
            // If the context JSON has no MobileMessengerRegistrationEntryService, the result is
            // null, and null is still emitted as the single value. If the entry is present but has
            // no baseURI, getString throws JSONException.
            String publicBaseUri = personalContext.toJsonObject().has("MobileMessengerRegistrationEntryService")
                    ? personalContext.toJsonObject().getJSONObject("MobileMessengerRegistrationEntryService").getString("baseURI") : null;
            emitter.onNext(publicBaseUri);
            emitter.onCompleted();
        } catch (LoginException e) {
            emitter.onError(e);
        } catch (IOException | JSONException e) {
            emitter.onError(new IOException(e));
        }
    }

    private static void emitLoginError(Emitter emitter, String message, int code) {
        emitter.onError(new LoginException(message));
    }

    private PersonalContext performLogin(String token, MailProvider mailProvider, LoginHandler.ForceLogoutListener listener) throws LoginException, IOException {
        // The uas.url system property overrides the bundled string resource. An empty result is
        // treated as a configuration error and thrown before any request is made.
        String uasServerUrl = System.getProperty("uas.url", context.getString(AppResources.Strings.uas_server_url));
        if (uasServerUrl.isEmpty()) {
            throw new IllegalStateException("UAS server config missing");
        }
        // Zero means no resource was chosen. Each of three known MailProvider values maps to its
        // own service id resource, and any other value, null included, ends in
        // IllegalArgumentException.
        int uasServiceIdRes = 0;
        if (mailProvider == MailProvider.GMX) {
            uasServiceIdRes = AppResources.Strings.uas_service_id_gmx;
        } else if (mailProvider == MailProvider.WEB_DE) {
            uasServiceIdRes = AppResources.Strings.uas_service_id_webde;
        } else if (mailProvider == MailProvider.MAIL_COM) {
            uasServiceIdRes = AppResources.Strings.uas_service_id_mailcom;
        }
        if (uasServiceIdRes == 0) {
            throw new IllegalArgumentException("Illegal brand: " + mailProvider);
        }
        String uasServiceId = context.getString(uasServiceIdRes);
        // Example: the token abc becomes urn:password:mobiletoken:abc.
        String uasToken = "urn:password:mobiletoken:" + token;
        LoginHandler loginHandler = new LoginHandler(listener, uasServerUrl, uasServiceId, uasToken);

        LoginHandler.LoginResult result;
        // An existing login executor takes precedence. Otherwise a form POST with serviceID and
        // logintoken is sent to the handler's token login URL.
        if (loginHandler.loginExecutor != null) {
            result = loginHandler.loginExecutor.getLoginResult();
        } else {
            // The handler keeps the login token in its loginUrl field (its fourth argument).
            if (TextUtils.isEmpty(loginHandler.loginUrl)) {
                // Thrown as IOException, so loginUas reports it as a wrapped IOException rather
                // than as a login failure.
                throw new IOException("username or password is null");
            }
            String loginToken = loginHandler.loginUrl;
            Request.Builder builder = new Request.Builder();
            builder.url(loginHandler.tokenLoginUrl);
            LoginHandler.addDefaultHeaders(builder);
            FormEncodingBuilder form = new FormEncodingBuilder();
            form.add("serviceID", loginHandler.appId);
            form.add("logintoken", loginToken);
            Timber.i("serviceID " + loginHandler.appId);
            builder.post(form.build());
            Request request = builder.build();
            // Blocking network call that runs on the subscribing thread.
            Response response = loginHandler.getHttpClient().newCall(request).execute();
            LoginHandler.LoginResult firstResult = loginHandler.parseLoginResponse(response);
            // Only a LOGGED_IN first response is completed by loading the personal context from its
            // Location. Any other status passes through and fails the check below.
            result = firstResult.status == LoginHandler.LoginResult.LoginStatus.LOGGED_IN
                    ? loginHandler.performHttpLogin(LoginHandler.getLocationHeader(response)) : firstResult;
        }
        // Whether it came from the executor or the form post, the result must be LOGGED_IN; the
        // personal context is then read from the handler's pacs store.
        if (result.status != LoginHandler.LoginResult.LoginStatus.LOGGED_IN) {
            throw new LoginException("Failed to login into UAS");
        }
        return loginHandler.pacsStore.getPacs();
    }

    @Override
    public Observable<String> loadHID(final String token, final String domain) {
        return Observable.fromCallable(() -> fetchHashedAccountId(token, domain));
    }

    private String fetchHashedAccountId(String token, String domain) throws Exception {
        // A null token returns null without any network call, so the Observable emits a null value
        // instead of failing.
        if (token == null) {
            Logger2.debug2("AndroidLoginLogicProvider", "No token available yet, won't try to get hid for Brain now");
            return null;
        }
        // Here, login failures reported through the force-logout listener are only logged, whereas
        // loginUas turns them into errors.
        PersonalContext personalContext = performLogin(token, MailProvider.fromDomain(domain), UasLoginProvider::logLoginFailure);
        String baseUri = personalContext.accountId;
        // accountId is parsed as a JSON string. A missing details object or hashedUasAccountId key
        // throws JSONException, which fromCallable delivers as an error.
        JSONObject json = MessengerUtils.parseJson(baseUri);
        return json.getJSONObject("details").getString("hashedUasAccountId");
    }

    private static void logLoginFailure(String message, int code) {
        Logger2.warn("AndroidLoginLogicProvider", "Failed to login into UAS");
    }
}
