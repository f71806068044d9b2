package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.CryptoHelper.RetrofitFactory;

import d.ad;

import f.c.c_2;
import f.c.e_2;
import f.c.o;
import f.c.s;
import f.m;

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
     * Number of resubscriptions after an error before it reaches the subscriber, so 20 allows up
     * to 21 attempts. Each attempt starts again from the create request.
     */
    public static final int MAX_RETRY_COUNT = 20;

    interface VerificationCodeClient {
        String ENDPOINT = "http://codes.example:8080/verification/rest/";
        String HEADER_CODE_LOCATION = "Location";

        @e_2
        @o(a = "phoneverification")
        Observable<m<ad>> createVerificationCode(
            @c_2(a = "phoneNumber") String phoneNumber);

        @f.c.f_2(a = "phoneverification/{location}")
        Observable<VerificationCode> getVerificationCode(@s(a = "location") String location);
    }

    /**
     * code can be null; fetchVerificationCode keeps polling until it is not.
     */
    class VerificationCode {
        String code;
    }

    private final VerificationCodeClient verificationCodeClient;

    public VerificationCodeFetcher() {
        verificationCodeClient = RetrofitFactory.create(VerificationCodeClient.ENDPOINT, true, null)
                .a(VerificationCodeClient.class);
    }

    /**
     * Posts the phone number and repeats the post once a second until a 2xx response arrives. It
     * then takes the last path segment of that response's Location header and fetches the code,
     * polling once a second until the code is non-null. Subscribers may receive null codes before
     * the final non-null one, and the stream completes right after that one.
     */
    public Observable<String> fetchVerificationCode(String phoneNumber) {
        return Observable.just(phoneNumber)
            .flatMap(new Func1<String, Observable<m<ad>>>() {
                @Override
                public Observable<m<ad>> call(String phoneNumber) {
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
            .doOnNext(new Action1<m<ad>>() {
                @Override
                public void call(m<ad> response) {
                    Logger2.debug2(LOG_TAG,"Trying to get verify code, response code: " + response.a.c);
                }
            })
            .takeUntil(new Func1<m, Boolean>() {
                @Override
                public Boolean call(m response) {
                    return response.a.c / 100 == 2;
                }
            })
            .filter(new Func1<m, Boolean>() {
                @Override
                public Boolean call(m response) {
                    // only successful responses carry the code location
                    return response.a.c / 100 == 2;
                }
            })
            .map(new Func1<m, String>() {
                @Override
                public String call(m response) {
                    String location = response.a.f.a(VerificationCodeClient.HEADER_CODE_LOCATION);
                    // Keeps only the part after the last '/', e.g. "a/b/xyz" yields "xyz". A value
                    // without '/' is used whole because lastIndexOf returns -1.
                    return location.substring(location.lastIndexOf('/') + 1);
                }
            })
            .flatMap(new Func1<String, Observable<VerificationCode>>() {
                @Override
                public Observable<VerificationCode> call(String location) {
                    return verificationCodeClient.getVerificationCode(location);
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
            // repeat getting the code until a non-null code is received.
            .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                @Override
                public Observable<?> call(Observable<? extends Void> observable) {
                    return observable.delay(1, TimeUnit.SECONDS);
                }
            })
            .takeUntil(new Func1<String, Boolean>() {
                @Override
                public Boolean call(String verificationCode) {
                    return verificationCode != null;
                }
            });
    }
}
