/*
 * Gets a verification code for a phone number from an HTTP service in two stages. First it POSTs
 * the phone number, once a second, until a 2xx response arrives, and takes the last path segment
 * of that response's Location header. It then polls a GET on that segment once a second until the
 * body has a non-null code, and emits that code. Any error in either stage resubscribes the whole
 * chain from the POST. The Retrofit client is built once in the constructor and used by every
 * call.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.RetrofitFactory;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Fetches a verification code for a phone number from the verification service.
 */
public class VerificationCodeFetcher {
    private static final String LOG_TAG = "VerificationCodeFetcher";
    /**
     * Passed to retry, so the chain is resubscribed at most 20 times after errors, 21 attempts in
     * all. Non-2xx responses are not errors here and do not count against it.
     */
    public static final int MAX_RETRY_COUNT = 20;

    interface VerificationCodeClient {
        String ENDPOINT = "http://codes.example:8080/verification/rest/";
        String HEADER_CODE_LOCATION = "Location";

        /**
         * Returns the whole Response, so non-2xx statuses arrive as items instead of errors and
         * the takeUntil below can inspect them.
         */
        @FormUrlEncoded
        @POST("phoneverification")
        Observable<Response<ResponseBody>> createVerificationCode(
            @Field("phoneNumber") String phoneNumber);

        @GET("phoneverification/{location}")
        Observable<VerificationCode> getVerificationCode(@Path("location") String location);
    }

    /**
     * A null code is treated by the polling below as "not yet available".
     */
    class VerificationCode {
        String code;
    }

    private final VerificationCodeClient verificationCodeClient;

    /**
     * The system property verification.code.url, when set, replaces the endpoint (tests: the
     * stand-in server's).
     */
    public VerificationCodeFetcher() {
        // The property is read only here, so it must be set before the fetcher is constructed.
        verificationCodeClient = RetrofitFactory.create(
                System.getProperty("verification.code.url", VerificationCodeClient.ENDPOINT), true, null)
                .create(VerificationCodeClient.class);
    }

    /**
     * Nothing is sent until the result is subscribed. Subscribers can receive null items, one for
     * each poll that had no code, before the final non-null code; the last takeUntil completes the
     * stream after that code.
     */
    public Observable<String> fetchVerificationCode(String phoneNumber) {
        return Observable.just(phoneNumber)
            .flatMap(new Func1<String, Observable<Response<ResponseBody>>>() {
                @Override
                public Observable<Response<ResponseBody>> call(String phoneNumber) {
                    return verificationCodeClient.createVerificationCode(phoneNumber);
                }
            })
            // re-request one second after each completion until a successful response arrives
            .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                @Override
                public Observable<?> call(Observable<? extends Void> observable) {
                    return observable.delay(1, TimeUnit.SECONDS);
                }
            })
            .doOnNext(new Action1<Response<ResponseBody>>() {
                @Override
                public void call(Response<ResponseBody> response) {
                    Logger2.debug2(LOG_TAG,"Trying to get verify code, response code: " + response.code());
                }
            })
            .takeUntil(new Func1<Response, Boolean>() {
                @Override
                public Boolean call(Response response) {
                    // Forwards the first 2xx response and then unsubscribes, which stops the
                    // repeat: 201 / 100 is 2 and passes, 503 / 100 is 5 and keeps polling. Non-2xx
                    // responses are still forwarded, so the filter after it drops them.
                    return response.code() / 100 == 2;
                }
            })
            .filter(new Func1<Response, Boolean>() {
                @Override
                public Boolean call(Response response) {
                    // only successful responses carry the code location
                    return response.code() / 100 == 2;
                }
            })
            .map(new Func1<Response, String>() {
                @Override
                public String call(Response response) {
                    String location = response.raw().header(VerificationCodeClient.HEADER_CODE_LOCATION);
                    // A Location ending in "/phoneverification/abc" yields "abc"; with no slash,
                    // lastIndexOf gives -1 and the whole value is used. A missing header makes
                    // location null, so substring throws, and retry restarts from the POST.
                    return location.substring(location.lastIndexOf('/') + 1);
                }
            })
            .flatMap(new Func1<String, Observable<VerificationCode>>() {
                @Override
                public Observable<VerificationCode> call(String location) {
                    // Each new location starts its own polling loop, and takeUntil ends it with
                    // the first response whose code is set.
                    return verificationCodeClient.getVerificationCode(location)
                        .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                            @Override
                            public Observable<?> call(Observable<? extends Void> observable) {
                                return observable.delay(1, TimeUnit.SECONDS);
                            }
                        })
                        .takeUntil(new Func1<VerificationCode, Boolean>() {
                            @Override
                            public Boolean call(VerificationCode code) {
                                return code.code != null;
                            }
                        });
                }
            })
            .map(new Func1<VerificationCode, String>() {
                @Override
                public String call(VerificationCode code) {
                    return code.code;
                }
            })
            .doOnNext(new Action1<String>() {
                @Override
                public void call(String verificationCode) {
                    Logger2.debug2(LOG_TAG,"Get verification code, present: " + (verificationCode != null));
                }
            })
            .retry(MAX_RETRY_COUNT)
            .takeUntil(new Func1<String, Boolean>() {
                @Override
                public Boolean call(String verificationCode) {
                    // Ends the outer stream after the first real code, even though retry above
                    // could otherwise resubscribe.
                    return verificationCode != null;
                }
            });
    }
}
