/*
 * Adapts ForceUpdateModule.provideForceUpdateManager to a Dagger factory. get pulls a Context from
 * the provider on each call and so builds a new checker every time, while the static method calls
 * the module directly with a Context the caller already holds.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateChecker;

import javax.inject.Provider;

public final class ForceUpdateManagerFactory implements dagger.internal.Factory<ForceUpdateChecker> {
    private Provider<Context> contextProvider;

    public ForceUpdateManagerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ForceUpdateChecker get() {
        return dagger.internal.Preconditions.checkNotNull(ForceUpdateModule.provideForceUpdateManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Unlike get, this path applies no null check to the module's result.
     */
    public static ForceUpdateChecker provideForceUpdateManager(Context context) {
        return ForceUpdateModule.provideForceUpdateManager(context);
    }
}
