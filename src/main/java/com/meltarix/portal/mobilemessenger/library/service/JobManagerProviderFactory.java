/*
 * Injection factory for JobManagerProvider: one shared factory instance, returned by getFactory,
 * builds a new stateless provider on every get call.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import dagger.internal.Factory;

public final class JobManagerProviderFactory implements Factory<JobManagerProvider> {

    private static final JobManagerProviderFactory INSTANCE = new JobManagerProviderFactory();

    @Override
    public JobManagerProvider get() {
        return new JobManagerProvider();
    }

    public static Factory<JobManagerProvider> getFactory() {
        return INSTANCE;
    }
}
