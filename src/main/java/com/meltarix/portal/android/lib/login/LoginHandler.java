/*
 * Logs a client in over HTTP and turns the backend's responses into LoginResult values.
 * parseLoginResponse classifies the redirect returned by a login request. performHttpLogin fetches
 * a follow-up URL with a blocking call and hands its JSON body, as a PersonalContext, to the
 * PacsStore. Both share one lazily built OkHttpClient that does not follow redirects, and both
 * close the response body before returning or throwing. A forced logout signalled in a redirect is
 * also pushed to the ForceLogoutListener given to the constructor.
 */
package com.meltarix.portal.android.lib.login;

import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.meltarix.portal.android.lib.login.LoginHandler.LoginResult.LoginStatus;
import com.meltarix.portal.android.lib.pacs.PersonalContext;
import com.meltarix.portal.android.lib.util.IoUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import timber.log.Timber;

public final class LoginHandler {
    /**
     * Interface to get notified when backend force logged you out.
     */
    public interface ForceLogoutListener {

        /**
         * Callback which indicates that backend stated that this account should be logged out due to the given reason.
         *
         * @param message message describing the reason
         * @param code    integer id of the reason
         */
        void onForceLogout(String message, int code);

    }
    public LoginExecutor loginExecutor = null;
    public final String appId;
    public String loginUrl;
    public String tokenLoginUrl;
    /**
     * Receives the context parsed in performHttpLogin; the constructor replaces the null default
     * with a LoginLogic.
     */
    public PacsStore pacsStore = null;
    private OkHttpClient httpClient = null;
    /**
     * May be null, in which case a forced logout is reported only through the returned
     * LoginResult.
     */
    private ForceLogoutListener logoutListener;

    /**
     * Login result object.
     */
    public static final class LoginResult {
        public final LoginStatus status;
        /**
         * Backend reason code: 0 for a plain login and -1 when none could be read; it is exposed
         * only through toString.
         */
        private final int reason;

        public LoginResult(LoginStatus status, int reason) {
            this.status = status;
            this.reason = reason;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LoginResponseResult - ");
            sb.append("status: ").append(status.name()).append(", ");
            sb.append("resaon: ").append(reason);
            return sb.toString();
        }

        /**
         * Login result status.
         *
         * @see LoginHandler.LoginResult
         */
        public enum LoginStatus {
            LOGGED_OUT,
            LOGGED_IN,
            UNKNOWN
        }
    }

    /**
     * Null-safe; closing the body releases the connection held by the finished call.
     */
    private static void closeResponse(Response response) {
        if (response != null) {
            final ResponseBody body = response.body();
            IoUtils.closeQuietly(body);
        }
    }

    public LoginHandler(ForceLogoutListener listener, final String baseUrl, final String appId, final String loginUrl) {
        this.logoutListener = listener;
        this.appId = appId;
        this.loginUrl = loginUrl;
        // Replaces every "/login" in baseUrl, e.g. "base/login" becomes "base/tokenlogin"; with a
        // null baseUrl the field stays null.
        if (baseUrl != null) {
            this.tokenLoginUrl = baseUrl.replace("/login", "/tokenlogin");
        }
        pacsStore = new LoginLogic();
    }

    /**
     * A login counts only as a 302 carrying a Location header; without an X-UI-Enhanced-Status
     * header that is LOGGED_IN with reason 0, otherwise the header becomes the reason.
     */
    public final LoginResult parseLoginResponse(final Response response) throws IOException {
        try {
            if (response.code() == 302
                    && getLocationHeader(response) != null) {
                final String enhancedStatus = response.header("X-UI-Enhanced-Status");
                if (!TextUtils.isEmpty(enhancedStatus)) {

                    // Stays -1 when the header is not an integer, so "abc" yields UNKNOWN with
                    // reason -1.
                    int reason = -1;
                    try {
                        reason = Integer.parseInt(enhancedStatus);
                    } catch (NumberFormatException e) {
                        // parse error result in unknown login result code = -1.
                    }

                    // Reasons 20 and 21 mean a forced logout, e.g. "21" returns LOGGED_OUT with
                    // reason 21 after calling the listener with a null message.
                    if (reason == 20
                            || reason == 21) {
                        LoginResult logoutResult = new LoginResult(LoginStatus.LOGGED_OUT, reason);
                        if (logoutListener != null) {
                            logoutListener.onForceLogout(null, reason);
                        }
                        return logoutResult;
                    }

                    Timber.e("Error while logging in -> reason " + enhancedStatus + ", error in request (i.e. serviceId wrong or missing)");
                    return new LoginResult(LoginStatus.UNKNOWN, reason);
                } else {
                    return new LoginResult(LoginStatus.LOGGED_IN, 0);
                }
            }

            // Reached for any non-302 code or for a 302 without Location.
            Timber.e("login error: " + response.code() + "LocationHeader: " + getLocationHeader(response));
            return new LoginResult(LoginStatus.UNKNOWN, -1);
        } finally {
            // Runs on every path, including a throwing listener, so callers must not read the body
            // afterwards.
            closeResponse(response);
        }
    }

    /**
     * Returns null for any code other than 302, or when the header is absent.
     */
    public static String getLocationHeader(final Response response) {
        if (response.code() == 302) {
            return response.header("Location");
        }
        return null;
    }

    /**
     * If not null, we assume that the login was successful.
     *
     * @param resursUrl URL to be called after a (successful) login
     * @return the appropriate login result
     */
    public final LoginResult performHttpLogin(String resursUrl) throws IOException {
        // No request is made for a null or empty URL.
        if (resursUrl == null || resursUrl.isEmpty()) {
            return new LoginResult(LoginStatus.UNKNOWN, -1);
        }
        final Request.Builder loginRequestBuilder = new Request.Builder();
        loginRequestBuilder.url(resursUrl);
        addDefaultHeaders(loginRequestBuilder);
        loginRequestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        final OkHttpClient httpClient = getHttpClient();
        final Call call = httpClient.newCall(loginRequestBuilder.build());
        // Blocking
        final Response response = call.execute();

        try {
            // Only 200 succeeds; since redirects are not followed, a 3xx also ends as UNKNOWN with
            // reason -1.
            if (response != null && response.code() == 200) {
                String responseString = org.apache.commons.io.IOUtils.toString(response.body().byteStream());

                try {
                    Timber.d("handleHttpLoginResponse : starting getting pacs");
                    // If parsing throws, nothing is stored and the JSONException is rethrown
                    // wrapped in an IOException, so callers handle one exception type.
                    pacsStore.setPacs(new PersonalContext(responseString));
                } catch (JSONException e) {
                    Timber.w(e, "Parse Exception from Pacs1 Information.");
                    throw new IOException("Parse Exception from Pacs1 Information", e);
                }

                return new LoginResult(LoginStatus.LOGGED_IN, 0);
            } else {
                Timber.e("handleHttpLoginResponse : Redirect after successfull login failed: " + resursUrl);
            }
            return new LoginResult(LoginStatus.UNKNOWN, -1);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Builds the client once with 30 second timeouts; redirects stay off so a login's 302 and its
     * headers reach parseLoginResponse instead of being followed.
     */
    public final OkHttpClient getHttpClient() {
        if (httpClient == null) {
            this.httpClient = new OkHttpClient();
            httpClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
            httpClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);
            httpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
            httpClient.setFollowRedirects(false);
        }

        return httpClient;
    }

    /**
     * header() replaces an existing value of the same name, so repeated calls leave one of each;
     * User-Agent is the http.agent property, or "Android" when unset, with a leading space.
     */
    public static void addDefaultHeaders(final Request.Builder builder) {
        builder.header("User-Agent", " " + System.getProperty("http.agent", "Android"));
        builder.header("X-UI-APP", "");
        builder.header("Accept", "application/json");
    }
}
