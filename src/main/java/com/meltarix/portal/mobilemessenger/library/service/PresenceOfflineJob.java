package com.meltarix.portal.mobilemessenger.library.service;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.schedulers.Schedulers;

public class PresenceOfflineJob extends com.evernote.android.job.c_2 {

    private static final long INITIAL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(15);

    @Override
    public final b_2 a(a_2 work) {
        // Delegates to the contact service and returns FAILURE while the library is not
        // initialized.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getContactService().runJob(work);
        } else {
            return b_2.FAILURE;
        }
    }

    public static void schedule() {
        // The values are 10000 ms and 15000 ms, with the CONNECTED requirement.
        com.evernote.android.job.l.b_2 builder = new com.evernote.android.job.l.b_2("PresenceOfflineTaskService")
                .a(INITIAL_DELAY_MILLIS, MAX_DELAY_MILLIS);
        builder.o = com.evernote.android.job.l.d_2.CONNECTED;
        builder.r = true;
        builder.i = true;
        builder.d().i();
    }

    static void process(JobManagerProvider provider) {
        // Cancels the "PresenceOfflineTaskService" tag on the io scheduler and only logs the
        // outcome.
        Completable.fromAction(() -> {
            cancelJobs(provider);
        }).subscribeOn(Schedulers.io())
                .subscribe(PresenceOfflineJob::onCanceled, PresenceOfflineJob::onError);
    }

    private static void onCanceled() {
        Logger2.debug2("PresenceOfflineTaskService", "Job canceled");
    }

    private static void onError(Throwable e) {
        Logger2.error("PresenceOfflineTaskService", e.getMessage());
    }


    private static void cancelJobs(JobManagerProvider provider) {
        com.evernote.android.job.h.a().b("PresenceOfflineTaskService");
    }
}
