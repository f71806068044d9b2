/*
 * Chains new-account registration into one observable. RegistrationManager first requests a code
 * for the number. A VerificationCodeFetcher then fetches the code for that phone. Finally the code
 * and the given public key are submitted to complete the account. The state from the first step
 * travels through all three flatMap stages, paired with the code in VerificationData so that the
 * last stage has both.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import rx.Observable;
import rx.functions.Func1;

public final class RegistrationFetcher {
    final RegistrationManager registrationManager;
    final VerificationCodeFetcher verificationCodeFetcher;

    public RegistrationFetcher(RegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
        this.verificationCodeFetcher = new VerificationCodeFetcher();
    }

    /**
     * Nothing runs until the returned observable is subscribed. An error from any stage ends the
     * chain and reaches the subscriber without further handling in this class.
     */
    public final Observable<RegistrationManager.CurrentRegistrationState> registerUserByPhone(final String number,
            final String publicKey) {
        return Observable.just(number)
            .flatMap(new Func1<String, Observable<RegistrationManager.CurrentRegistrationState>>() {
                @Override
                public Observable<RegistrationManager.CurrentRegistrationState> call(String number) {
                    return registrationManager.registerNewAccountRequestCode(number);
                }
            })
            .flatMap(new Func1<RegistrationManager.CurrentRegistrationState, Observable<VerificationData>>() {
                @Override
                public Observable<VerificationData> call(RegistrationManager.CurrentRegistrationState
                                registrationState) {
                        // The code is fetched for the phone that the request step wrote into its
                        // state, which is the number passed to registerUserByPhone.
                        return verificationCodeFetcher.fetchVerificationCode(registrationState.getPhone())
                            .map(new Func1<String, VerificationData>() {
                                @Override
                                public VerificationData call(String code) {
                                    return new VerificationData(registrationState, code);
                                }
                            });
                }
            })
            .flatMap(new Func1<VerificationData, Observable<RegistrationManager.CurrentRegistrationState>>() {
                @Override
                public Observable<RegistrationManager.CurrentRegistrationState> call(VerificationData verificationData) {
                    return registrationManager.registerNewAccountVerifyCode(verificationData.registrationState,
                        verificationData.verificationCode, publicKey);
                }
            });
    }

    /**
     * Pairs the registration state with the fetched code, because a map over the code alone would
     * lose the state that registerNewAccountVerifyCode needs.
     */
    static class VerificationData {
        final RegistrationManager.CurrentRegistrationState registrationState;
        final String verificationCode;

        VerificationData(RegistrationManager.CurrentRegistrationState registrationState, String verificationCode) {
            this.registrationState = registrationState;
            this.verificationCode = verificationCode;
        }
    }
}
