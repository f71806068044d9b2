/*
 * Startup hook whose initialize ignores the given Context and only schedules one run of
 * UpdateCleanUpJob.
 */
package com.meltarix.portal.mobilemessenger.library.startup;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.service.UpdateCleanUpJob;

public final class ServiceInitializer implements ContextInitializer {

    @Override
    public final void initialize(Context context) {
        UpdateCleanUpJob.scheduleOneTimeRun();
    }
}
