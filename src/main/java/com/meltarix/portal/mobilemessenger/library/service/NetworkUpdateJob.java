package com.meltarix.portal.mobilemessenger.library.service;

import android.os.Bundle;

import com.evernote.android.job.c_2;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public class NetworkUpdateJob extends com.evernote.android.job.c_2 {

    public static final String TAG = "m";

    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    public static void schedule(Bundle bundle) {
        Logger2.debug2(TAG, "Scheduling one push notification task when network is available");

        com.evernote.android.job.l.b_2 jobRequestBuilder = new com.evernote.android.job.l.b_2("network-background-update");

        // A null or empty bundle gives a false flag and Bundle.EMPTY; a non-empty one is copied.
        boolean isPeriodic = bundle != null && !bundle.isEmpty();

        jobRequestBuilder.s = isPeriodic;
        jobRequestBuilder.t = isPeriodic ? new Bundle(bundle) : Bundle.EMPTY;
        // The values are 1 ms and 1000 ms.
        com.evernote.android.job.l.b_2 request = jobRequestBuilder.a(1, MAX_DELAY_MILLIS);
        request.o = com.evernote.android.job.l.d_2.CONNECTED;
        request.i = true;
        request.d().i();
    }

    public static void handlePush(Bundle bundle) {
        Logger2.debug2(TAG, "Handling new push: " + bundle);
        // Pushes that arrive before initialization are dropped.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            MessengerLibrary.INSTANCE.getComponent().getNotificationService().process(bundle);
        }
    }

    @Override
    public final c_2.b_2 a(c_2.a_2 work) {
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            c_2.b_2 result = MessengerLibrary.INSTANCE.getComponent().getNotificationService().runJob(work);
            // Only a RESCHEDULE from a run matching "no-network-background-update" is re-queued
            // under this tag and then reported as SUCCESS.
            if (result == c_2.b_2.RESCHEDULE && "no-network-background-update".equals(work.a())) {
                Logger2.debug2(TAG, "Rescheduling task on network available");
                schedule(work.b);
                return c_2.b_2.SUCCESS;
            }
            return result;
        } else {
            // Unlike the other jobs, an uninitialized library reschedules rather than fails.
            return c_2.b_2.RESCHEDULE;
        }
    }
}
