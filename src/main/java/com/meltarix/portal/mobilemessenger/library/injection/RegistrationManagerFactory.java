/*
 * Builds a RegistrationManager from a RegistrationProvider, a TokenProvider and a
 * LoginLogicProvider. On every call, get() resolves the three providers left to right, passes them
 * by position to a new manager, and runs Dagger's null check.
 * RegistrationModule.provideRegistrationManager calls create() and get() at once, so each
 * provision yields a new factory and a new manager. The module's other provides methods build the
 * three inputs through RegistrationProviderFactory, TokenProviderFactory and
 * LoginLogicProviderFactory.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;

import javax.inject.Provider;

public final class RegistrationManagerFactory implements dagger.internal.Factory {
    private final RegistrationModule module;

    /**
     * Supplies the JavaRegistrationProvider that RegistrationProviderFactory builds from URLs and
     * the client id.
     */
    private final Provider<RegistrationProvider> registrationProvider;

    /**
     * Supplies the JavaTokenProvider bound to the REST base URL and the client id.
     */
    private final Provider<TokenProvider> tokenProvider;

    private final Provider<LoginLogicProvider> loginLogicProvider;

    private RegistrationManagerFactory(RegistrationModule module,
                                       Provider<RegistrationProvider> registrationProvider,
                                       Provider<TokenProvider> tokenProvider,
                                       Provider<LoginLogicProvider> loginLogicProvider) {
        this.module = module;
        this.registrationProvider = registrationProvider;
        this.tokenProvider = tokenProvider;
        this.loginLogicProvider = loginLogicProvider;
    }

    @Override
    public final Object get() {
        return (RegistrationManager) dagger.internal.Preconditions.checkNotNull(
                new RegistrationManager(registrationProvider.get(), tokenProvider.get(), loginLogicProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RegistrationManager> create(
            RegistrationModule module,
            Provider<RegistrationProvider> registrationProvider,
            Provider<TokenProvider> tokenProvider,
            Provider<LoginLogicProvider> loginLogicProvider) {
        return new RegistrationManagerFactory(module, registrationProvider, tokenProvider, loginLogicProvider);
    }
}
