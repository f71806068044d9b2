/*
 * Implements the registration flow over Retrofit with RxJava 1 observables: registering a phone
 * number, verifying it with a code, querying status, and updating or deleting the account on an
 * HSP server. Each request method checks its required arguments eagerly and throws
 * NullPointerException before any request is built. It then takes a Retrofit for the target base
 * URL from a per-URL cache, creates the matching service interface, and maps failures through
 * convertRetrofitErrorToRegistrationError, so subscribers see a RegistrationError. Result objects
 * carry the process id that later verify, status and delete calls take. checkHasAccount makes no
 * request.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.RetrofitFactory;
import com.meltarix.portal.mobilemessenger.util.ServiceClient;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

/**
 * Java/Retrofit implementation of the registration API.
 */
public class JavaRegistrationProvider extends RegistrationProvider {

    /**
     * Read on each call rather than copied at construction, so later changes to these fields
     * affect subsequent requests.
     */
    private final Urls urls;
    /**
     * Built once from the constructor's xUserInteract value and handed to every Retrofit the cache
     * creates, so all services share it.
     */
    private final ServiceClient xuiAppHeaderInterceptor;

    /**
     * Keyed by the exact base URL string, holding one Retrofit per server. Entries are never
     * removed.
     */
    private Map<String, Retrofit> retrofitCache;

    public JavaRegistrationProvider(Urls urls, String xUserInteract) {
        this.urls = urls;
        this.xuiAppHeaderInterceptor = new ServiceClient(xUserInteract);
        retrofitCache = new HashMap<>();
    }

    @Override
    public Observable<CheckHasAccountResult> checkHasAccount(String phoneNumber) {

        final Observable<CheckHasAccountResult> result = Observable.just(
                new CheckHasAccountResult(MailProvider.NONE));

        return result;
    }

    @Override
    public Observable<RegisterAccountResult> registerAccount(final String phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }
        final RegistrationData registrationData = new RegistrationData(phoneNumber);
        Retrofit retrofit = getRetrofit(urls.serverUrlSilent);
        RestInterface service = retrofit.create(RestInterface.class);

        // onErrorResumeNext sits before map, so only failures from the request itself are
        // converted; an exception thrown inside map would reach the subscriber unconverted.
        return service.postRegisterAccount(registrationData)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, RegisterAccountResult>() {
                    @Override
                    public RegisterAccountResult call(RetroStatusResult retroStatusResult) {
                        return new RegisterAccountResult(registrationData.getProcessId());
                    }
                });
    }
    
    @Override
    public Observable<RegisterAccountResult> registerAccountHsp(String hspServiceUrl, final String phoneNumber) {
        if (hspServiceUrl == null) {
            throw new NullPointerException("Hsp url is null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }
        final RegistrationData registrationData = new RegistrationData(phoneNumber);
        Retrofit retrofit = getRetrofit(urls.serverUrlSilent);
        RestInterfaceHsp service = retrofit.create(RestInterfaceHsp.class);

        return service.postRegisterAccount(registrationData)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, RegisterAccountResult>() {
                    @Override
                    public RegisterAccountResult call(RetroStatusResult retroStatusResult) {
                        return new RegisterAccountResult(registrationData.getProcessId());
                    }
                });
    }

    /**
     * processId goes into the URL path and is echoed in the result. extraData1 and extraData2 are
     * not checked and are passed to VerificationData as given, null included.
     */
    @Override
    public Observable<VerificationResult> verifyAccount(final String processId,
                                                        final String phoneNumber,
                                                        String verificationCode,
                                                        String extraData1,
                                                        String extraData2) {
        if (processId == null) {
            throw new NullPointerException("ProcessId is null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }
        if (verificationCode == null) {
            throw new NullPointerException("Verification code is null");
        }

        final VerificationData verificationData = new VerificationData(phoneNumber,
                verificationCode, extraData1, extraData2);

        final Observable<RetroStatusResult> result;

        final Retrofit retrofit = getRetrofit(urls.serverUrlSilent);
        final RestInterface service = retrofit.create(RestInterface.class);

        result = service.postVerifyAccount(processId, verificationData);

        return result
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, VerificationResult>() {
                    @Override
                    public VerificationResult call(RetroStatusResult retroStatusResult) {
                        return new VerificationResult(processId);
                    }
                });
    }
    
    /**
     * This method uses hspServiceUrl as the base URL and posts to the primaryEmail path of
     * RestInterfaceHsp. The result again carries the caller's processId rather than anything from
     * the reply.
     */
    @Override
    public Observable<VerificationResult> verifyAccountHsp(
            final String hspServiceUrl,
            final String processId,
            final String phoneNumber,
            final String verificationCode,
            final String extraData1,
            final String extraData2) {
        if (hspServiceUrl == null) {
            throw new NullPointerException("HSP service url is null");
        }
        if (processId == null) {
            throw new NullPointerException("ProcessId is null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }
        if (verificationCode == null) {
            throw new NullPointerException("Verification code is null");
        }

        final VerificationData verificationData = new VerificationData(phoneNumber, verificationCode, extraData1, extraData2);

        final Observable<RetroStatusResult> result;

        final Retrofit retrofit = getRetrofit(hspServiceUrl);
        final RestInterfaceHsp service = retrofit.create(RestInterfaceHsp.class);

        result = service.postVerifyAccount(processId, verificationData);

        return result
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, VerificationResult>() {
                    @Override
                    public VerificationResult call(RetroStatusResult retroStatusResult) {
                        return new VerificationResult(processId);
                    }
                });
    }

    /**
     * Sends DELETE MessengerAccount with processId as a query parameter. There is no map step, so
     * subscribers get whatever the Void-typed Retrofit call emits, and only errors are converted.
     */
    @Override
    public Observable<Void> deleteAccountHsp(String hspServiceUrl, String processId) {
        if (hspServiceUrl == null) {
            throw new NullPointerException("HSP service url is null");
        }

        if (processId == null) {
            throw new NullPointerException("Process id is null");
        }
        final Retrofit retrofit = getRetrofit(hspServiceUrl);
        RestInterfaceHsp service = retrofit.create(RestInterfaceHsp.class);
        return service.deleteAccount(processId)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends Void>>() {
                    @Override
                    public Observable<? extends Void> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                });
    }

    @Override
    public Observable<RegistrationFlowStatuses> getStatus(MailProvider mailProvider, String processId) {
        if (mailProvider == null) {
            throw new NullPointerException("brand is null");
        }

        if (processId == null) {
            throw new NullPointerException("process id is null");
        }
        final String baseUrl;
        // Picks the information server by brand: WEB_DE and MAIL_COM have their own URLs, and
        // every other provider, NONE included, falls back to the GMX URL.
        if (mailProvider == MailProvider.WEB_DE) {
            baseUrl = urls.serverUrlInformationWebDe;
        } else if (mailProvider == MailProvider.MAIL_COM) {
            baseUrl = urls.serverUrlInformationMailCom;
        } else {
            baseUrl = urls.serverUrlInformationGmx;
        }
        final Retrofit retrofit = getRetrofit(baseUrl);
        RestInterfaceInformation service = retrofit.create(RestInterfaceInformation.class);
        return service.getStatus(processId)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, RegistrationFlowStatuses>() {
                    @Override
                    public RegistrationFlowStatuses call(RetroStatusResult retroStatusResult) {
                        // The raw status string becomes a RegistrationFlowStatuses here, the only
                        // place the reply body is read.
                        return RegistrationFlowStatuses.fromString(retroStatusResult.status);
                    }
                });
    }
    
    @Override
    public Observable<RegisterAccountResult> updateAccountHsp(String hspServiceUrl, final String phoneNumber) {
        if (hspServiceUrl == null) {
            throw new NullPointerException("hsp service url is null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("phone number is null");
        }

        final Retrofit retrofit = getRetrofit(hspServiceUrl);
        RestInterfaceHsp service = retrofit.create(RestInterfaceHsp.class);
        final RegistrationData registrationData = new RegistrationData(phoneNumber);
        return service.postUpdateAccount(registrationData)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, RegisterAccountResult>() {
                    @Override
                    public RegisterAccountResult call(RetroStatusResult updateAccountResponse) {
                        return new RegisterAccountResult(registrationData.getProcessId());
                    }
                });
    }

    @Override
    public Observable<VerificationResult> verifyUpdateAccountHsp(
            final String hspServiceUri,
            final String processId,
            final String phoneNumber,
            final String verificationCode,
            final String emailAddress,
            final String picData) {
        if (hspServiceUri == null) {
            throw new NullPointerException("hsp service uri is null");
        }
        if (processId == null) {
            throw new NullPointerException("process id is null");
        }
        if (phoneNumber == null) {
            throw new NullPointerException("phone number id null");
        }
        if (verificationCode == null) {
            throw new NullPointerException("verification code is null");
        }

        final Retrofit retrofit = getRetrofit(hspServiceUri);
        RestInterfaceHsp service = retrofit.create(RestInterfaceHsp.class);
        VerificationData verificationData = new VerificationData(phoneNumber, verificationCode, emailAddress, picData);
        return service.postVerifyUpdateAccount(processId, verificationData)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends RetroStatusResult>>() {
                    @Override
                    public Observable<? extends RetroStatusResult> call(Throwable throwable) {
                        return Observable.error(convertRetrofitErrorToRegistrationError(throwable));
                    }
                })
                .map(new Func1<RetroStatusResult, VerificationResult>() {
                    @Override
                    public VerificationResult call(RetroStatusResult retroStatusResult) {
                        return new VerificationResult(processId);
                    }
                });
    }

    /**
     * Returns the cached Retrofit for this base URL, creating and storing one on first use. The
     * logging flag is read from Logger2 only at creation, so toggling logging later does not
     * change an already-cached URL. URLs that differ in any character, a trailing slash for
     * example, get separate instances.
     */
    Retrofit getRetrofit(String serverUrl) {
        Retrofit retrofit = retrofitCache.get(serverUrl);

        if (retrofit == null) {
            retrofit = RetrofitFactory.create(serverUrl, Logger2.isEnabled(), xuiAppHeaderInterceptor);
            retrofitCache.put(serverUrl, retrofit);
        }

        return retrofit;
    }

    /**
     * Any Throwable maps to a RegistrationError. IOException gives NETWORK with -1, HttpException gives HTTP
     * with its field a as the status, and anything else gives UNEXPECTED with -1.
     */
    static RegistrationError convertRetrofitErrorToRegistrationError(Throwable throwable) {
        final RegistrationError.Kind kind;
        final int statusCode;
        // Example: a 404 reply reaches here as an HttpException and becomes HTTP with status 404,
        // while a dropped connection is an IOException and becomes NETWORK with -1.
        if (throwable instanceof IOException) {
            kind = RegistrationError.Kind.NETWORK;
            statusCode = -1;
        } else if (throwable instanceof HttpException) {
            kind = RegistrationError.Kind.HTTP;
            statusCode = ((HttpException) throwable).code();
        } else {
            kind = RegistrationError.Kind.UNEXPECTED;
            statusCode = -1;
        }

        // The error receives the throwable itself as its cause, and null as its last
        // argument.
        final RegistrationError registrationError = new RegistrationError(
                kind, statusCode, throwable, null);
        return registrationError;
    }

    /**
     * Retrofit API for registration.
     */
    interface RestInterface {
        /**
         * Paths are relative to the base URL the Retrofit was built with. Both calls send JSON and
         * ask for HAL JSON back.
         */
        @POST("NumberVerificationCode")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postRegisterAccount(
                @Body RegistrationData registrationData);

        /**
         * {id} is filled with the process id from verifyAccount.
         */
        @POST("MessengerAccountRegistration/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postVerifyAccount(
                @Path("id") String id,
                @Body VerificationData verificationData);
    }

    interface RestInterfaceInformation {
        /**
         * A body-less lookup, so it sets only Accept. The base URL is the brand-specific
         * information server chosen in getStatus.
         */
        @GET("Status/{id}")
        @Headers({
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> getStatus(
                @Path("id") String id);
    }

    /**
     * Retrofit API for HSP backend.
     */
    interface RestInterfaceHsp {
        /**
         * The base URL here is urls.serverUrlSilent when called from registerAccountHsp and the
         * caller's HSP URL everywhere else.
         */
        @POST("NumberVerificationCode")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postRegisterAccount(@Body RegistrationData registrationData);

        @POST("EmailAddress/primaryEmail/MessengerAccountRegistration/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postVerifyAccount(@Path("id") String id,
                                                        @Body VerificationData data);
        /**
         * DELETE carries no body, so the process id travels in the query string as processId.
         */
        @DELETE("MessengerAccount")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<Void> deleteAccount(@Query("processId") String processId);

        @POST("MessengerAccount")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postUpdateAccount(@Body RegistrationData registrationData);

        @POST("MessengerAccount/{id}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/hal+json"
        })
        Observable<RetroStatusResult> postVerifyUpdateAccount(@Path("id") String processId, @Body VerificationData verificationData );
    }

    /**
     * Status response
     *
     * <p>Currently this response only contains a status string.
     */
    public static class RetroStatusResult {
        /**
         * Filled by the converter from the reply. Only getStatus reads it; the other calls ignore
         * it.
         */
        public String status;
    }

    /**
     * URLs needed by this provider.
     */
    public static class Urls {
        public String serverUrlInformationGmx;
        public String serverUrlInformationWebDe;
        public String serverUrlInformationMailCom;
        public String serverUrlSilent;
    }
}
