/*
 * Picks the lock screen's FingerprintUi by API level and returns a new instance on every get.
 */
package com.meltarix.portal.mobilemessenger.di.module;

import android.os.Build;

import com.meltarix.portal.mobilemessenger.ui.fingerprint.FingerprintAnimatedView;
import com.meltarix.portal.mobilemessenger.ui.fingerprint.FingerprintUi;
import com.meltarix.portal.mobilemessenger.ui.fingerprint.NoOpFingerprintUi;

public final class PinAuthenticatorFactory implements dagger.internal.Factory<FingerprintUi> {
    private final PlatformModule module;

    private PinAuthenticatorFactory(PlatformModule module) {
        this.module = module;
    }

    @Override
    public FingerprintUi get() {
        // On API 22 this returns NoOpFingerprintUi and on API 23 or later FingerprintAnimatedView,
        // the same cutoff FingerprintAuthFactory uses for FingerprintManager.
        return dagger.internal.Preconditions.checkNotNull(Build.VERSION.SDK_INT < 23 ? new NoOpFingerprintUi() : new FingerprintAnimatedView(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<FingerprintUi> create(PlatformModule module) {
        return new PinAuthenticatorFactory(module);
    }
}
