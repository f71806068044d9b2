/*
 * Binds the registration types for Dagger. Each of the four provides methods hands this module and
 * its injected providers to the matching factory's create() and calls get() immediately. Nothing
 * here is scoped, so every injection builds new instances. The LoginLogicProvider,
 * RegistrationProvider and TokenProvider supplied here are the inputs of
 * provideRegistrationManager.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import dagger.Module;
import dagger.Provides;

import javax.inject.Provider;

/**
 * Module instance handed to the registration factories.
 */
@Module
public final class RegistrationModule {
    @Provides
    LoginLogicProvider provideLoginLogicProvider(Provider<Context> context) {
        return LoginLogicProviderFactory.create(this, context).get();
    }

    @Provides
    RegistrationProvider provideRegistrationProvider(Provider<Context> context, Provider<UserPreferences> settings) {
        return RegistrationProviderFactory.create(this, context, settings).get();
    }

    @Provides
    RegistrationManager provideRegistrationManager(Provider<RegistrationProvider> registrationProvider,
            Provider<TokenProvider> tokenProvider, Provider<LoginLogicProvider> loginLogicProvider) {
        return RegistrationManagerFactory.create(this, registrationProvider, tokenProvider, loginLogicProvider).get();
    }

    /**
     * Takes AppInfo because TokenProviderFactory reads the REST URL resource through AppInfo's
     * context.
     */
    @Provides
    TokenProvider provideTokenProvider(Provider<UserPreferences> settings, Provider<AppInfo> appInfo) {
        return TokenProviderFactory.create(this, settings, appInfo).get();
    }
}
