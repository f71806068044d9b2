/*
 * Runs two phone-number flows against a RegistrationProvider backend, each split into a
 * request-code call and a verify-code call: creating a new account, and moving an existing
 * account, identified by lts token and brand, to a new number. Each call returns an RxJava chain
 * that fills one mutable CurrentRegistrationState stage by stage. The chain polls the backend with
 * pollRegistrationStatus until a status decides the next step, and the verify calls finish by
 * obtaining tokens from the TokenProvider. A verify call must receive the state emitted by its
 * request call, whose fields it checks.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.token.Credentials;
import com.meltarix.portal.mobilemessenger.gateway.token.RenewRequest;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * This class provides different methods for (partially) register/login a
 * Telephone number on the server.
 */
public class RegistrationManager {
    protected static final Logger LOG = Logger.getLogger("Registration");

    /**
     * Used by loginUasWithRetry. RxJava passes the attempt count starting at 1, and a retry is
     * allowed only while that count is below this value, so a failing UAS login is tried at most
     * three times.
     */
    static final int MAX_GENERAL_RETRIES = 3;

    /**
     * Upper bound for the attempt count in the retry predicate of pollRegistrationStatus: a
     * failing getStatus call is resubscribed while the count is at most 20.
     */
    static final int MAX_RETRIES_GET_STATUS = 20;

    /**
     * Seconds to wait after each completed getStatus call before calling again. It is not final
     * and is read when a poll chain is subscribed.
     */
    static long MIN_DELAY_BEFORE_GET_STATUS = 1;

    private static final String LOG_TAG = "RegistrationManager";

    /**
     * Backend for the account check, registration, verification and status polling.
     */
    final RegistrationProvider backend;

    /**
     * Supplies tokens after verification: requestTokens with phone and password for new accounts,
     * renewTokens with the lts token for updated ones.
     */
    final TokenProvider tokenProvider;

    /**
     * Performs the UAS login that yields the HSP server address used by the update flow.
     */
    private final LoginLogicProvider loginLogicProvider;

    public RegistrationManager(RegistrationProvider backendProvider, TokenProvider tokenProvider,
                               LoginLogicProvider loginLogicProvider) {
        this.backend = backendProvider;
        this.tokenProvider = tokenProvider;
        this.loginLogicProvider = loginLogicProvider;
    }

    /**
     * True for any status except NONE. Passed to pollRegistrationStatus, it stops polling at the
     * first status other than NONE and emits only that status, which is what the request-code
     * steps wait for.
     */
    final Func1<RegistrationFlowStatuses, Boolean> backendRepeatCondition = new Func1<RegistrationFlowStatuses,
        Boolean>() {
        @Override
        public Boolean call(RegistrationFlowStatuses status) {
            return status != RegistrationFlowStatuses.NONE;
        }
    };

    /**
     * True unless the status is PHONE_NUMBER_VERIFICATION_SUCCEEDED or
     * PHONE_NUMBER_VERIFICATION_CODE_REQUESTED. In the verify-code polls those two statuses are
     * therefore skipped, and the first other status ends the poll and goes to the status switch.
     */
    final Func1<RegistrationFlowStatuses, Boolean> clientRepeatCondition = new Func1<RegistrationFlowStatuses,
        Boolean>() {
        @Override
        public Boolean call(RegistrationFlowStatuses status) {
            return status != RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_SUCCEEDED
                    && status != RegistrationFlowStatuses.PHONE_NUMBER_VERIFICATION_CODE_REQUESTED;
        }
    };

    /**
     * Last operator of every public flow. A RegistrationError passes through as it is, and any
     * other throwable is wrapped as Kind.UNEXPECTED with the original as cause, so the error path
     * only carries RegistrationError.
     */
    final Func1<Throwable, Observable<? extends CurrentRegistrationState>> unexpectedErrorWrapper =
        new Func1<Throwable, Observable<? extends CurrentRegistrationState>>() {
            @Override
            public Observable<? extends CurrentRegistrationState> call(Throwable throwable) {
                if (throwable instanceof RegistrationError) {
                    return Observable.error(throwable);
                }
                return Observable.error(new RegistrationError(RegistrationError.Kind.UNEXPECTED, 0, throwable, null));
            }
        };


    /**
     * Starts a new account for phoneNumber and emits the state once the backend reports a status
     * other than NONE. The emitted state carries phone, brand, processId and that status, and is
     * what registerNewAccountVerifyCode expects.
     */
    public Observable<CurrentRegistrationState> registerNewAccountRequestCode(final String phoneNumber) {
        // Checked before any observable is built, so a null number throws directly to the caller
        // instead of arriving through onError.
        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }

        //1) create a new state on which this will work later
        return Observable.just(new CurrentRegistrationState())

            //2) write the phone number into the state
            .map(new Func1<CurrentRegistrationState, CurrentRegistrationState>() {
                @Override
                public CurrentRegistrationState call(CurrentRegistrationState initialState) {
                    // The state object is created when this method is called, not per
                    // subscription. Every stage, and any resubscription of the returned
                    // observable, mutates and emits this same instance.
                    initialState.setPhone(phoneNumber);
                    return initialState;
                }
            })

            //3) check if this number is linked to an account
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState
                        currentRegistrationState) {
                    return backend.checkHasAccount(currentRegistrationState.getPhone())
                        .map(new Func1<RegistrationProvider.CheckHasAccountResult, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationProvider.CheckHasAccountResult
                                        checkHasAccountResult) {
                                // Stores the brand the backend reports for the number; the next
                                // step decides from it whether a new account may be created.
                                currentRegistrationState.setBrand(checkHasAccountResult.accountBrand);
                                return currentRegistrationState;
                            }
                        });
                }
            })

            //4) step through the result of an has account request
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(CurrentRegistrationState
                        currentRegistrationState) {
                    // Only NONE lets registration continue, and the brand set here is then used
                    // for all later backend calls. UNKNOWN and every known brand end the chain
                    // with the same ACCOUNT_CREATION_FAILED error and differ only in the debug
                    // log.
                    if (currentRegistrationState.getBrand() == MailProvider.NONE) {
                        // account does not exist, continue creating a new account with the GMX brand
                        currentRegistrationState.setBrand(MailProvider.GMX);
                        return Observable.just(currentRegistrationState);
                    } else if (currentRegistrationState.getBrand() == MailProvider.UNKNOWN) {
                        // account exists for an unknown brand. Registration not possible.
                        Logger2.debug2(LOG_TAG, "Unknown brand for account");
                        return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                            0, null, RegistrationState.ACCOUNT_CREATION_FAILED));
                    } else {
                        // account exists. Registration not possible
                        Logger2.debug2(LOG_TAG, "Account already existed!");
                        return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                            0, null, RegistrationState.ACCOUNT_CREATION_FAILED));
                    }
                }
            })

            //5) register the account for the supplied phone number
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState currentRegistrationState) {
                    return backend.registerAccount(currentRegistrationState.getPhone())
                        .map(new Func1<RegistrationProvider.RegisterAccountResult, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationProvider.RegisterAccountResult registerAccountResult) {
                                // The processId identifies this registration in every later status
                                // poll and in the verify call, so it must be stored before polling
                                // starts.
                                currentRegistrationState.setProcessId(registerAccountResult.processId);
                                return currentRegistrationState;
                            }
                        });
                }
            })

            // 6) poll the current status of the account until it is no longer NONE
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // Polls with the brand settled in step 4 and with backendRepeatCondition, so
                    // NONE statuses are ignored and the first other status is stored and emitted.
                    return pollRegistrationStatus(registrationState.getProcessId(), registrationState.getBrand(),
                            backendRepeatCondition)
                        .map(new Func1<RegistrationFlowStatuses, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationFlowStatuses registrationFlowStatus) {
                                registrationState.setRegistrationFlowStatuses(registrationFlowStatus);
                                return registrationState;
                            }
                        });
                }
            })

            .onErrorResumeNext(unexpectedErrorWrapper);
    }

    /**
     * The second part of the register process takes the newly received
     * verificationCode and completes the registration with it.
     *
     * @param currentRegistrationState passed in by requestCode step.
     * @param verificationCode the verification code received from the phone.
     * @param publicKey the public key sent along with the verification.
     * @return the rx observable
     */
    public Observable<CurrentRegistrationState> registerNewAccountVerifyCode(final CurrentRegistrationState
            currentRegistrationState, final String verificationCode, final String publicKey) {
        // Relies on processId, phone and brand set by registerNewAccountRequestCode. A missing one
        // throws NullPointerException synchronously, before any backend call.
        if (currentRegistrationState == null || currentRegistrationState.getProcessId() == null
                || currentRegistrationState.getPhone() == null || currentRegistrationState.getBrand() == null) {
            throw new NullPointerException("Provided registration state is invalid");
        }

        if (verificationCode == null) {
            throw new NullPointerException("Verification code is null");
        }

        if (publicKey == null) {
            throw new NullPointerException("Public key is null");
        }

        return Observable.just(currentRegistrationState)

            // 1) generate a password and send the verification code
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // A new password is generated on each subscription and kept in the state,
                    // because the token request in step 3 logs in with it. The verification result
                    // itself is discarded; only its success moves the chain on, and the state it
                    // returns is the same object as registrationState.
                    registrationState.setPassword(RegistrationProvider.generatePassword());
                    return backend.verifyAccount(registrationState.getProcessId(), registrationState.getPhone(),
                            verificationCode, publicKey, registrationState.getPassword())
                        .map(new Func1<RegistrationProvider.VerificationResult, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationProvider.VerificationResult result) {
                                return currentRegistrationState;
                            }
                        });
                }
            })

            // 2) poll the current status of the account until the verification is no longer pending
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // Waits past the SUCCEEDED and CODE_REQUESTED statuses; whichever status comes
                    // next decides the outcome in step 3.
                    return pollRegistrationStatus(registrationState.getProcessId(), registrationState.getBrand(),
                            clientRepeatCondition)
                        .map(new Func1<RegistrationFlowStatuses, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationFlowStatuses registrationFlowStatus) {
                                currentRegistrationState.setRegistrationFlowStatuses(registrationFlowStatus);
                                return currentRegistrationState;
                            }
                        });
                }
            })

            // 3) create credentials which can be used to login the account
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState state) {

                    // The polled status chooses the outcome. Success statuses turn phone and
                    // generated password into tokens, a failed attempt gives
                    // VERIFICATION_CODE_WRONG, error or FAILED gives VERIFICATION_CODE_ERROR, and
                    // anything else is logged and reported as UNEXPECTED. A null status throws
                    // here and reaches the wrapper as UNEXPECTED.
                    switch (state.getRegistrationFlowStatuses()) {
                        case SILENT_ACCOUNT_CREATION_SUCCEEDED: {
                            // The account was created; request tokens for it.
                            // The phone number acts as the username, the password is the one generated before verification
                            final Credentials credentials = new Credentials(null, state.getPhone(),
                                    state.getPassword(), state.getBrand().domain);
                            return tokenProvider.requestTokens(credentials)
                                .map(new Func1<TokenResult, CurrentRegistrationState>() {
                                    @Override
                                    public CurrentRegistrationState call(TokenResult tokenResult) {
                                        // The token result is the last field filled in; the state
                                        // carrying it is the single emission of this flow.
                                        state.setTokenResult(tokenResult);
                                        return state;
                                    }
                                });
                        }

                        case PHONE_NUMBER_VERIFICATION_SUCCEEDED: {
                            // The phone number was verified successfully; request tokens for it.
                            // The Phone number acts as the username, the password is the one generated before verification
                            final Credentials credentials = new Credentials(null, state.getPhone(),
                                    state.getPassword(), state.getBrand().domain);
                            return tokenProvider.requestTokens(credentials)
                                .map(new Func1<TokenResult, CurrentRegistrationState>() {
                                    @Override
                                    public CurrentRegistrationState call(TokenResult tokenResult) {
                                        state.setTokenResult(tokenResult);
                                        return state;
                                    }
                                });
                        }
                        case PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT: {
                            // the phone number could not be verified with the given code
                            return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                                0, null, RegistrationState.VERIFICATION_CODE_WRONG));
                        }
                        // Both statuses report VERIFICATION_CODE_ERROR, unlike a failed attempt,
                        // which reports the code as wrong.
                        case PHONE_NUMBER_VERIFICATION_ERROR:
                        case FAILED: {
                            return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                                0, null, RegistrationState.VERIFICATION_CODE_ERROR));
                        }
                        default: {
                            Logger2.debug2(LOG_TAG,
                                    "Unexpected status received while waiting for verifying sent code: "
                                    + state.getRegistrationFlowStatuses());
                            return Observable.error(new RegistrationError(RegistrationError.Kind.UNEXPECTED,
                                0, null, null));
                        }
                    }
                }
            })
            .onErrorResumeNext(unexpectedErrorWrapper);
    }

    /**
     * Begin update existing account: (New phone number, same mail address)
     *
     * @param ltsToken
     *            the lts token
     * @param brand
     *            the brand of the account
     * @param phoneNumber
     *            the phone number
     * @return the rx observable
     */
    public Observable<CurrentRegistrationState> updateExistingAccountPhoneRequestCode(final String ltsToken,
            final MailProvider brand, final String phoneNumber) {
        // All three inputs are required, and each null throws synchronously with its own message.
        if (ltsToken == null) {
            throw new NullPointerException("Token is null");
        }

        if (brand == null) {
            throw new NullPointerException("Brand is null");
        }

        if (phoneNumber == null) {
            throw new NullPointerException("Phone number is null");
        }

        //1) create a new state on which this will work later
        return Observable.just(new CurrentRegistrationState())

            //2) write the known fields (token, brand, number) in the state
            .map(new Func1<CurrentRegistrationState, CurrentRegistrationState>() {
                @Override
                public CurrentRegistrationState call(CurrentRegistrationState initialState) {
                    // Unlike the new-account flow, the brand comes from the caller. The lts token
                    // is kept because the UAS login here and the token renewal in
                    // updateExistingAccountPhoneVerifyCode both use it.
                    initialState.setLtsToken(ltsToken);
                    initialState.setBrand(brand);
                    initialState.setPhone(phoneNumber);

                    return initialState;
                }
            })

            // 3) log in at the uas server
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(CurrentRegistrationState registrationState) {
                    // The login emits the HSP server address, stored as hspUrl. Both
                    // updateAccountHsp here and verifyUpdateAccountHsp in the verify call are sent
                    // to it.
                    return loginUasWithRetry(registrationState.getLtsToken(), registrationState.getBrand())
                        .map(new Func1<String, RegistrationManager.CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(String uaHspServer) {
                                registrationState.setHspUrl(uaHspServer);
                                return registrationState;
                            }
                        });
                }
            })

            //4) Request a verification code to the supplied phone number
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // The returned processId is stored for the polls and for the verify call, as
                    // in the new-account flow.
                    return backend.updateAccountHsp(registrationState.getHspUrl(), registrationState.getPhone())
                        .map(new Func1<RegistrationProvider.RegisterAccountResult, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationProvider.RegisterAccountResult
                                        registerAccountResult) {
                                registrationState.setProcessId(registerAccountResult.processId);
                                return registrationState;
                            }
                        });
                }
            })

            // 5) poll the current status of the account until it is no longer NONE
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState
                        currentRegistrationState) {
                    // Waits for the first status other than NONE, like step 6 of
                    // registerNewAccountRequestCode.
                    return pollRegistrationStatus(currentRegistrationState.getProcessId(),
                            currentRegistrationState.getBrand(), backendRepeatCondition)
                        .map(new Func1<RegistrationFlowStatuses, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationFlowStatuses registrationFlowStatus) {
                                currentRegistrationState.setRegistrationFlowStatuses(registrationFlowStatus);
                                return currentRegistrationState;
                            }
                        });
                }
            })

            .onErrorResumeNext(unexpectedErrorWrapper);
    }

    /**
     * Update existing account: (New phone number, same mail address)
     *
     * @param currentRegistrationState
     *            the current registration state
     * @param verificationCode
     *            the verification code
     * @return the rx observable
     */
    public Observable<CurrentRegistrationState> updateExistingAccountPhoneVerifyCode(
            final CurrentRegistrationState currentRegistrationState, final String verificationCode) {
        // Needs processId, phone, brand and hspUrl from updateExistingAccountPhoneRequestCode. A
        // missing one throws NullPointerException before any backend call.
        if (currentRegistrationState == null || currentRegistrationState.getProcessId() == null
                || currentRegistrationState.getPhone() == null || currentRegistrationState.getBrand() == null
                || currentRegistrationState.getHspUrl() == null) {
            throw new NullPointerException("Provided registration state is invalid");
        }

        if (verificationCode == null) {
            throw new NullPointerException("Verification code is null");
        }

        return Observable.just(currentRegistrationState)

            // 1) send the verification code
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // The last two arguments are null and no password is generated in this flow;
                    // tokens are later renewed from the lts token instead.
                    return backend.verifyUpdateAccountHsp(registrationState.getHspUrl(),
                            registrationState.getProcessId(), registrationState.getPhone(), verificationCode, null, null
                        )
                        .map(new Func1<RegistrationProvider.VerificationResult, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationProvider.VerificationResult result) {
                                return currentRegistrationState;
                            }
                        });
                }
            })

            // 2) poll the current status of the account until the verification is no longer pending
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(final CurrentRegistrationState registrationState) {
                    // Same verify-code poll as in the new-account flow: SUCCEEDED and
                    // CODE_REQUESTED are skipped and the next status is emitted.
                    return pollRegistrationStatus(registrationState.getProcessId(), registrationState.getBrand(),
                            clientRepeatCondition)
                        .map(new Func1<RegistrationFlowStatuses, CurrentRegistrationState>() {
                            @Override
                            public CurrentRegistrationState call(RegistrationFlowStatuses registrationFlowStatus) {

                                registrationState.setRegistrationFlowStatuses(registrationFlowStatus);
                                return registrationState;
                            }
                        });
                }
            })

            // 3) create credentials which can be used to log in the account
            .flatMap(new Func1<CurrentRegistrationState, Observable<CurrentRegistrationState>>() {
                @Override
                public Observable<CurrentRegistrationState> call(CurrentRegistrationState currentRegistrationState) {
                    // Either success status renews tokens from the stored lts token and brand
                    // domain. The failure branches map to the same errors as in
                    // registerNewAccountVerifyCode.
                    switch (currentRegistrationState.getRegistrationFlowStatuses()) {
                        case EXISTING_ACCOUNT_CREATION_SUCCEEDED:
                        case PHONE_FOR_EXISTING_CUSTOMER_UPDATED: {
                            // The phone number was updated successfully for an existing account.
                            // Renew the tokens with the lts token.
                            final RenewRequest renewRequest = new RenewRequest(
                                    currentRegistrationState.getLtsToken(),
                                    currentRegistrationState.getBrand().domain);
                            return tokenProvider.renewTokens(renewRequest)
                                .map(new Func1<TokenResult, CurrentRegistrationState>() {
                                    @Override
                                    public CurrentRegistrationState call(TokenResult tokenResult) {
                                        currentRegistrationState.setTokenResult(tokenResult);
                                        return currentRegistrationState;
                                    }
                                });
                        }
                        case PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT: {
                            // the phone number could not be verified with the given code
                            return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                                0, null, RegistrationState.VERIFICATION_CODE_WRONG));
                        }
                        case PHONE_NUMBER_VERIFICATION_ERROR:
                        case FAILED: {
                            return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                                0, null, RegistrationState.VERIFICATION_CODE_ERROR));
                        }
                        default: {
                            Logger2.debug2(LOG_TAG,
                                    "Unexpected status received while waiting for verifying sent code: "
                                    + currentRegistrationState.getRegistrationFlowStatuses());
                            return Observable.error(new RegistrationError(RegistrationError.Kind.UNEXPECTED,
                                0, null, null));
                        }
                    }
                }
            })
            .onErrorResumeNext(unexpectedErrorWrapper);
    }

    /**
     * Logs in at UAS and emits the HSP server address. Failures other than LoginException are
     * retried while the attempt count is below MAX_GENERAL_RETRIES: an IOException on attempts 1
     * and 2 resubscribes, and on attempt 3 it falls through and becomes a NETWORK error. A
     * LoginException is never retried and becomes a REGISTRATION error with CREDENTIALS_WRONG. Any
     * other throwable passes on as it is, and the update flow's unexpectedErrorWrapper then
     * reports it as UNEXPECTED.
     */
    Observable<String> loginUasWithRetry(String ltsToken, MailProvider brand) {
        return loginLogicProvider.loginUas(ltsToken, brand)
            .retry(new Func2<Integer, Throwable, Boolean>() {
                @Override
                public Boolean call(Integer retryNumber, Throwable throwable) {
                    return !(throwable instanceof LoginException) && retryNumber < MAX_GENERAL_RETRIES;
                }
            }).onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
                @Override
                public Observable<? extends String> call(Throwable throwable) {
                    Logger2.debug2(LOG_TAG, "Error while login into UAS");

                    if (throwable instanceof LoginException) {
                        return Observable.error(new RegistrationError(RegistrationError.Kind.REGISTRATION,
                                0, throwable, RegistrationState.CREDENTIALS_WRONG));
                    } else if (throwable instanceof IOException) {
                        return Observable.error(new RegistrationError(RegistrationError.Kind.NETWORK,
                            0, throwable, null));
                    } else {
                        return Observable.error(throwable);
                    }
                }
            });
    }

    // Polls the status until the given condition matches; only statuses matching it are emitted.
    Observable<RegistrationFlowStatuses> pollRegistrationStatus(final String processId, final MailProvider brand,
            final Func1<RegistrationFlowStatuses, Boolean> repeatCondition) {
        // Each round subscribes to getStatus once. A failing call is resubscribed while the
        // attempt count is at most MAX_RETRIES_GET_STATUS; beyond that, the error ends the poll.
        // After each call completes, repeatWhen waits MIN_DELAY_BEFORE_GET_STATUS seconds and
        // calls again, with no limit on the number of rounds. takeUntil completes right after the
        // first status that satisfies repeatCondition, keeping it, and filter drops every earlier
        // one. With backendRepeatCondition, for example, NONE, NONE, then
        // PHONE_NUMBER_VERIFICATION_CODE_REQUESTED emits only the last status, after two
        // one-second delays.
        return backend.getStatus(brand, processId)
            .retry(new Func2<Integer, Throwable, Boolean>() {
                @Override
                public Boolean call(Integer retryNumber, Throwable throwable) {
                    return retryNumber <= MAX_RETRIES_GET_STATUS;
                }
            })
            .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                @Override
                public Observable<?> call(Observable<? extends Void> observable) {
                    // The delay is applied to each completion notification, so the next getStatus
                    // call starts only after the previous one has finished and the wait has
                    // passed.
                    return observable.delay(MIN_DELAY_BEFORE_GET_STATUS, TimeUnit.SECONDS);
                }
            })
            .takeUntil(repeatCondition)
            .filter(repeatCondition);
    }

    /**
     * Mutable, serializable carrier passed from a request-code call to its verify-code call. Each
     * flow fills only the fields it uses, and the setters do no checks.
     */
    public static class CurrentRegistrationState implements Serializable {
        static final long serialVersionUID = 14442L;

        private String phone;
        private MailProvider brand;
        private String processId;
        /**
         * Set only by the update flow, from the UAS login result.
         */
        private String hspUrl;
        /**
         * Generated in registerNewAccountVerifyCode and used together with the phone as the login
         * for the token request.
         */
        private String password;
        /**
         * Last status emitted by a poll; the verify-code switches read it.
         */
        private RegistrationFlowStatuses registrationFlowStatuses;
        /**
         * Tokens obtained at the end of a successful verify-code call.
         */
        private TokenResult tokenResult;
        /**
         * Set only by the update flow, which uses it to log in at UAS and to renew tokens.
         */
        private String ltsToken;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public MailProvider getBrand() {
            return brand;
        }

        public void setBrand(MailProvider brand) {
            this.brand = brand;
        }

        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        public String getHspUrl() {
            return hspUrl;
        }

        public void setHspUrl(String hspUrl) {
            this.hspUrl = hspUrl;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public RegistrationFlowStatuses getRegistrationFlowStatuses() {
            return registrationFlowStatuses;
        }

        public void setRegistrationFlowStatuses(RegistrationFlowStatuses registrationFlowStatuses) {
            this.registrationFlowStatuses = registrationFlowStatuses;
        }

        public TokenResult getTokenResult() {
            return tokenResult;
        }

        public void setTokenResult(TokenResult tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getLtsToken() {
            return ltsToken;
        }

        public void setLtsToken(String ltsToken) {
            this.ltsToken = ltsToken;
        }

    }
}
