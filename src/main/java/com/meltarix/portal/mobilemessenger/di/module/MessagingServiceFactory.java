/*
 * Creates the AppStartPrompt bound as OptInDialogHost. get resolves the crash tracking preferences
 * first and the opt-in display second, then passes them in that order to the AppStartPrompt
 * constructor. Each get builds a new prompt, and nothing is cached.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import com.meltarix.portal.mobilemessenger.optin.AppStartPrompt;
import com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay;

import javax.inject.Provider;

public final class MessagingServiceFactory implements dagger.internal.Factory<OptInDialogHost> {
    private final MessagingModule module;

    /**
     * Supplies the first AppStartPrompt argument, the crash tracking preferences.
     */
    private final Provider<CrashTrackingPreferences> firstProvider;

    /**
     * Supplies the second AppStartPrompt argument, the opt-in display.
     */
    private final Provider<OptInDisplay> secondProvider;

    private MessagingServiceFactory(MessagingModule module, Provider<CrashTrackingPreferences> firstProvider, Provider<OptInDisplay> secondProvider) {
        this.module = module;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    @Override
    public OptInDialogHost get() {
        return dagger.internal.Preconditions.checkNotNull(new AppStartPrompt(firstProvider.get(), secondProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only entry point, since the constructor is private.
     */
    public static dagger.internal.Factory<OptInDialogHost> create(MessagingModule module, Provider<CrashTrackingPreferences> firstProvider, Provider<OptInDisplay> secondProvider) {
        return new MessagingServiceFactory(module, firstProvider, secondProvider);
    }
}
