/*
 * Builds the PinLockPresenter for the lock screen graph from shared preferences, the context's
 * resources and, on API 23 or later, the system FingerprintManager. PlatformModule creates one
 * factory per provision and reads it at once.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.meltarix.portal.mobilemessenger.fingerprint.PinLockPresenter;

import javax.inject.Provider;

public final class FingerprintAuthFactory implements dagger.internal.Factory<PinLockPresenter> {
    private final PlatformModule module;

    private final Provider<SharedPreferences> preferencesProvider;

    private final Provider<Context> contextProvider;

    private FingerprintAuthFactory(PlatformModule module, Provider<SharedPreferences> preferencesProvider, Provider<Context> contextProvider) {
        this.module = module;
        this.preferencesProvider = preferencesProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public PinLockPresenter get() {
        SharedPreferences preferences = preferencesProvider.get();
        Context context = contextProvider.get();
        // FingerprintManager exists from API 23, so on API 22 or lower the presenter receives
        // null. The string "fingerprint" is the value of Context.FINGERPRINT_SERVICE.
        FingerprintManager manager = Build.VERSION.SDK_INT >= 23 ? (FingerprintManager) context.getSystemService("fingerprint") : null;
        // Only the resources are passed on, not the Context itself.
        return dagger.internal.Preconditions.checkNotNull(new PinLockPresenter(preferences, manager, context.getResources()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only way to build the factory; the constructor is private.
     */
    public static dagger.internal.Factory<PinLockPresenter> create(PlatformModule module, Provider<SharedPreferences> preferencesProvider, Provider<Context> contextProvider) {
        return new FingerprintAuthFactory(module, preferencesProvider, contextProvider);
    }
}
