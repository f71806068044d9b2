/*
 * A Dagger factory that builds TrackingInfo from a Context provider. The constructor is private,
 * so instances come only from create.
 */
package com.meltarix.portal.mobilemessenger.library.tracking;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;

public final class TrackingInfoFactory implements Factory<TrackingInfo> {

    private final Provider<Context> contextProvider;

    private TrackingInfoFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final TrackingInfo get() {
        // Nothing is cached here: each get asks the provider for a Context and returns a new
        // TrackingInfo.
        return new TrackingInfo(this.contextProvider.get());
    }

    public static Factory<TrackingInfo> create(Provider<Context> contextProvider) {
        return new TrackingInfoFactory(contextProvider);
    }

}
