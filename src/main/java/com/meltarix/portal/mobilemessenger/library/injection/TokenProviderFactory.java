/*
 * Builds the JavaTokenProvider behind the TokenProvider binding. get() resolves UserPreferences
 * and AppInfo, picks the REST base URL, and combines it with the client id stored in the
 * preferences. The URL comes from the rest.url system property when that is set, and otherwise
 * from the rest_url string resource read through the Context held by AppInfo.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.gateway.token.JavaTokenProvider;
import com.meltarix.portal.mobilemessenger.gateway.token.TokenProvider;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.preferences.AppInfo;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Provider;

public final class TokenProviderFactory implements dagger.internal.Factory {
    private final RegistrationModule module;

    private final Provider<UserPreferences> settings;

    /**
     * Supplies AppInfo despite the field name; only its context field is read, to look up the
     * rest_url resource.
     */
    private final Provider<AppInfo> preferences;

    private TokenProviderFactory(RegistrationModule module,
                                 Provider<UserPreferences> settings,
                                 Provider<AppInfo> preferences) {
        this.module = module;
        this.settings = settings;
        this.preferences = preferences;
    }

    @Override
    public final Object get() {
        UserPreferences userPreferences = settings.get();
        AppInfo appInfo = preferences.get();
        return (TokenProvider) dagger.internal.Preconditions.checkNotNull(
                new JavaTokenProvider(System.getProperty("rest.url", appInfo.context.getString(R.string.rest_url)), userPreferences.getClientId()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    public static dagger.internal.Factory<TokenProvider> create(RegistrationModule module,
                                                 Provider<UserPreferences> settings,
                                                 Provider<AppInfo> preferences) {
        return new TokenProviderFactory(module, settings, preferences);
    }
}
