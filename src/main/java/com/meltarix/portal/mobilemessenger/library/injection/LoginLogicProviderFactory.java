/*
 * Bridges a Context to a LoginLogicProvider. RegistrationModule.provideLoginLogicProvider calls
 * create() with its Context provider and then get() at once, so each provision yields a new
 * factory and a new UasLoginProvider. RegistrationManagerFactory later passes a resolved
 * LoginLogicProvider as the third argument to RegistrationManager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.library.manager.UasLoginProvider;

import javax.inject.Provider;

/**
 * Supplies the LoginLogicProvider, implemented by UasLoginProvider.
 * RegistrationManagerFactory takes this type.
 */
public final class LoginLogicProviderFactory implements dagger.internal.Factory {
    private final RegistrationModule module;

    /**
     * Resolved inside get() rather than in create(), so the Context is whatever the provider
     * returns at that call.
     */
    private final Provider<Context> context;

    private LoginLogicProviderFactory(RegistrationModule module,
                                      Provider<Context> context) {
        this.module = module;
        this.context = context;
    }

    @Override
    public final Object get() {
        // A new UasLoginProvider is built on every get() from the Context resolved at
        // that moment.
        return (LoginLogicProvider) dagger.internal.Preconditions.checkNotNull(
                new UasLoginProvider(context.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<LoginLogicProvider> create(RegistrationModule module,
                                                     Provider<Context> context) {
        return new LoginLogicProviderFactory(module, context);
    }
}
