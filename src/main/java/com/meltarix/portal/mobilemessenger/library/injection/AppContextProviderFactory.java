/*
 * Supplies a CameraInfo by handing a Context to ServiceProviders.createAppContextHelper, which
 * wraps that context's application context in an AndroidCameraInfo. The static create takes a
 * ready Context, while get first pulls one from the stored provider.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.chat.CameraInfo;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppContextProviderFactory implements Factory<CameraInfo> {

    private Provider<Context> contextProvider;

    public AppContextProviderFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Unlike get, this returns the helper directly, without the null check.
     */
    public static CameraInfo create(Context context) {
        return ServiceProviders.createAppContextHelper(context);
    }

    @Override
    public final CameraInfo get() {
        return Preconditions.checkNotNull(ServiceProviders.createAppContextHelper(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
