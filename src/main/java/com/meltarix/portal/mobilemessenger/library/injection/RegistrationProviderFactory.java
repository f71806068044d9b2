/*
 * Builds the JavaRegistrationProvider used for registration. get() resolves the Context and
 * UserPreferences, fills a JavaRegistrationProvider.Urls holder with four server URLs, and passes
 * it with the stored client id to a new provider. System properties can replace two of the URLs at
 * runtime; the other two come only from string resources.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.registration.JavaRegistrationProvider;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationProvider;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class RegistrationProviderFactory implements dagger.internal.Factory {
    private final RegistrationModule module;

    private final Provider<Context> context;
    private final Provider<UserPreferences> settings;

    private RegistrationProviderFactory(RegistrationModule module,
                                         Provider<Context> context,
                                         Provider<UserPreferences> settings) {
        this.module = module;
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final Object get() {
        Context appContext = context.get();
        UserPreferences preferences = settings.get();
        JavaRegistrationProvider.Urls urls = new JavaRegistrationProvider.Urls();
        // System.getProperty falls back to the resource value only when the property is unset, so
        // setting registration.url.silent overrides it. The resource is still read either way,
        // because the default argument is evaluated first.
        urls.serverUrlSilent = System.getProperty("registration.url.silent",
                appContext.getResources().getString(R.string.registration_url_silent));
        urls.serverUrlInformationGmx = System.getProperty("registration.url.information.gmx",
                appContext.getString(R.string.registration_url_information_gmx));
        // These two URLs have no system-property override.
        urls.serverUrlInformationWebDe = appContext.getString(R.string.registration_url_information_webde);
        urls.serverUrlInformationMailCom = appContext.getString(R.string.registration_url_information_mailcom);
        // The id is passed as a value, so this provider keeps the id read at this call even if
        // UserPreferences changes later.
        String clientId = preferences.getClientId();
        return (RegistrationProvider) dagger.internal.Preconditions.checkNotNull(
                new JavaRegistrationProvider(urls, clientId),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<RegistrationProvider> create(
            RegistrationModule module,
            Provider<Context> context,
            Provider<UserPreferences> settings) {
        return new RegistrationProviderFactory(module, context, settings);
    }
}
