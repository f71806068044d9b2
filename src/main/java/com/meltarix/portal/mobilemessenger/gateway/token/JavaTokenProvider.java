/*
 * Requests and renews tokens over HTTP. Each call builds a new Retrofit client that adds the
 * client identification header and optional body logging, and posts to the same /tokens path; the
 * media type in the headers picks email, phone or renewal. Successful bodies are mapped to
 * TokenResult. Every failure passes through tokenErrorWrapper and becomes a TokenError carrying
 * any HTTP status and the server error text. renewTokensWithRetry builds on renewTokens and
 * repeats it with a backoff delay unless the status is 0 or 400.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.RetryBackoff;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import rx.Observable;
import rx.functions.Func1;

/**
 * Java token provider which uses Okhttp + Retrofit + interceptors to fetch tokens.
 */
public class JavaTokenProvider extends TokenProvider {

    protected static final String LOG_TAG = "JavaTokenProvider";

    /**
     * Built once in the constructor and added to every client that createRetrofit builds.
     */
    private final Interceptor requestInterceptor;

    /**
     * Constructor of java token provider class.
     *
     * @param serverUrl endpoint of token request url
     * @param clientIdentification current client identification
     */
    public JavaTokenProvider(final String serverUrl, final String clientIdentification) {
        super(serverUrl);
        // adds the client identification header to every request
        requestInterceptor = new Interceptor(){

            @Override
            public Response intercept(@Nonnull Interceptor.Chain chain) throws IOException {
                // header() replaces any existing X-UI-APP value instead of adding a second one.
                return chain.proceed(chain.request().newBuilder().header("X-UI-APP", clientIdentification).build());
            }
        };
    }

    /**
     *
     * This call can be performed in two ways: \n
     *  - request with phone credentials and brand value \n
     *  - request with email credentials and brand value \n
     *
     * @param credentials user's credential (may contain email, password, brand, phone ...)
     * @return observable emitting the requested tokens
     */
    @Override
    public Observable<TokenResult> requestTokens(Credentials credentials) {

        final String brand = credentials.getBrand();

        // This check throws at call time, before any Observable exists, so callers get the
        // NullPointerException directly rather than through onError. A brand is required, plus an
        // email or a phone.
        if (brand == null || (credentials.getEmail() == null &&  credentials.getPhone() == null)) {
            throw new NullPointerException("Wrong credentials was provided when requesting new tokens");
        }
        RestInterface restInterface = getRestInterface(createRetrofit());

        // When both phone and email are present, the phone path wins.
        if (credentials.getPhone() != null) {
            PhoneCredentials phoneCredentials = new PhoneCredentials(
                    credentials.getBrand(),
                    credentials.getPhone(),
                    credentials.getPassword()
            );
            // The overload is chosen by the static argument type, so PhoneCredentials selects the
            // v2 credential content type and EmailCredentials the v1.
            return restInterface.postRequestTokens(phoneCredentials)
                    .map(tokenCreateResultWrapper)
                    .onErrorResumeNext(tokenErrorWrapper);
        } else {
            EmailCredentials emailCredentials = new EmailCredentials(
                    credentials.getBrand(),
                    credentials.getEmail(),
                    credentials.getPassword()
            );
            return restInterface.postRequestTokens(emailCredentials)
                    .map(tokenCreateResultWrapper)
                    .onErrorResumeNext(tokenErrorWrapper);
        }
    }


    /**
     * A new OkHttp client and Retrofit instance are built on every request. The logging level is
     * fixed when the client is built. Interceptors run in the order they are added, so the logged
     * request already carries the X-UI-APP header.
     */
    private Retrofit createRetrofit() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(Logger2.isEnabled() ?
                HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(requestInterceptor);
        httpClientBuilder.addInterceptor(loggingInterceptor);
        return new Retrofit
                .Builder()
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(getServerUrl())
                .build();
    }

    private final Func1<CreateResult, TokenResult> tokenCreateResultWrapper = new Func1<CreateResult, TokenResult>() {
        @Override
        public TokenResult call(CreateResult result) {

            // The lts token becomes the refresh token, the jabber token the login token and the
            // jid the user id; creation responses carry no phone, so it is null.
            return new TokenResult(
                    result.getLtsToken(),
                    result.getJabberToken(),
                    result.getJid(),
                    null
            );
        }
    };

    /**
     * Turns every failure into a TokenError. When an HttpException carries a response, its body is parsed as
     * RestResult to pass on the error text. Error stays null when there is no body or reader.
     */
    private final Func1<Throwable, Observable<? extends TokenResult>> tokenErrorWrapper = new Func1<Throwable, Observable<? extends TokenResult>>() {
        @Override
        public Observable<? extends TokenResult> call(Throwable e) {
            Logger2.warn(LOG_TAG, "Error while trying to do token request: " + e.getLocalizedMessage());
            if (e instanceof HttpException) {
                HttpException httpException = (HttpException) e;
                retrofit2.Response<?> response = httpException.response();
                if (response != null) {
                    String error = null;
                    ResponseBody body = response.errorBody();
                    if (body != null) {
                        Reader stream = body.charStream();
                        if (stream != null) {
                            Gson gson = new Gson();
                            try {
                                RestResult restResult = gson.fromJson(stream, RestResult.class);
                                if (restResult != null) {
                                    error = restResult.getError();
                                }
                            } catch (JsonParseException parseException) {
                                // body is not readable JSON, error stays null
                            }
                        }
                    }
                    // The HTTP status stored here is what renewTokensWithRetry reads to decide
                    // whether to retry; for example, a 503 response yields code 503.
                    return Observable.error(new TokenError(httpException, httpException.code(), error));
                }
            }
            return Observable.error(new TokenError(e));
        }
    };


    @Override
    public Observable<TokenResult> renewTokens(final RenewRequest renewRequest) {

        // RenewRequest is built as (ltsToken, brand), but PostRenewRequest takes (brand,
        // ltsToken), so the order flips here.
        PostRenewRequest request = new PostRenewRequest(renewRequest.getBrand(), renewRequest.getLtsToken());
        RestInterface restInterface = getRestInterface(createRetrofit());
        return restInterface.postRenewTokens(request)
                .map(new Func1<RenewResult, TokenResult>() {
                    @Override
                    public TokenResult call(RenewResult result) {

                        // The renewal response has no lts token, so the one from the request is
                        // carried over as the refresh token; the phone comes from the response.
                        return new TokenResult(
                                renewRequest.getLtsToken(),
                                result.getJabberToken(),
                                result.getJid(),
                                result.getPhone()
                        );
                    }
                })
                .onErrorResumeNext(tokenErrorWrapper);
    }

    @Override
    public Observable<TokenResult> renewTokensWithRetry(final RenewRequest request, final int baseIntervalInMs, final int maxIntervalInMs) {

        // Each value emitted by the returned timer resubscribes to the renewTokens observable,
        // which sends the request again; an error emitted from the function ends the stream with
        // that error.
        return renewTokens(request).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(final Observable<? extends Throwable> observable) {

                return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                    // The counter lives in the flatMap function, which is created once for each
                    // subscription to the retried stream, so it grows across retries of that
                    // subscription and is never reset.
                    int retryCount = 0;

                    @Override
                    public Observable<?> call(Throwable e) {

                        if (e instanceof TokenError) {

                            int errorCode = ((TokenError) e).getErrorCode();
                            // Status 0 or 400 stops retrying at once; any other code, for example
                            // 503, is retried.
                            if (errorCode == 0 || errorCode == 400) {

                                return Observable.error(e);
                            }
                            Logger2.warn(LOG_TAG, "Failed to renew tokens, retry attempt: " + retryCount);
                            // The pre-increment makes the first retry use attempt 1, while the log
                            // line above still shows 0. This method puts no upper limit on the
                            // count.
                            long delay = RetryBackoff.calculate(baseIntervalInMs, ++retryCount, maxIntervalInMs);
                            return Observable.timer(delay, TimeUnit.MILLISECONDS);
                        }
                        return Observable.error(e);
                    }
                });

            }
        });

    }

    /*
    Creates the rest interface from the given retrofit instance.
     */
    RestInterface getRestInterface(Retrofit restAdapter) {

        // Package-visible, so a subclass in the same package can override it to supply a different
        // RestInterface.
        return restAdapter.create(RestInterface.class);
    }




   /**
     * Rest interface used by retrofit.
    */
    interface RestInterface {

        /**
         * All three calls post to /tokens and differ only by their headers: email credentials use
         * the v1 content type, phone credentials v2 and renewal v3.
         */
        @Headers({
                "Content-Type: application/vnd.1and1.msngr.login-credentials-v1+json",
                "Accept: application/vnd.1and1.msngr.token-v1+json",
                "Accept: application/json"
        })
        @POST("/tokens")
        Observable<CreateResult> postRequestTokens(@Body EmailCredentials credentials);

        @Headers({
                "Content-Type: application/vnd.1and1.msngr.login-credentials-v2+json",
                "Accept: application/vnd.1and1.msngr.token-v1+json",
                "Accept: application/json"
        })
        @POST("/tokens")
        Observable<CreateResult> postRequestTokens(@Body PhoneCredentials credentials);

        @Headers({
                "Content-Type: application/vnd.1and1.msngr.lts-token-v3+json",
                "Accept: application/vnd.1and1.msngr.token-v3+json",
                "Accept: application/json"
        })
        @POST("/tokens")
        Observable<RenewResult> postRenewTokens(@Body PostRenewRequest postRenewRequest);

    }
}
