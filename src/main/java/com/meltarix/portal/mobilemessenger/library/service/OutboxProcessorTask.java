package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.c_2;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.schedulers.Schedulers;

/**
 * Job entry for the outbox. "OutboxProcessorTaskService" waits for CONNECTED, while
 * "OutboxProcessorTaskServiceNoNetwork" carries numbered retries under ANY.
 */
public final class OutboxProcessorTask extends com.evernote.android.job.c_2 {

    private static final long INITIAL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);
    private static final long MAX_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);

    public static void scheduleOnNetwork() {
        // Any pending retry with a count of 0 or more suppresses this request, so a retry already
        // in flight takes precedence.
        if (isRetryScheduled(0)) {
            Logger2.debug2("OutboxProcessorTaskService", "Not rescheduling with retryCount 0");
            return;
        }

        com.evernote.android.job.l.b_2 builder = new com.evernote.android.job.l.b_2("OutboxProcessorTaskService");
        builder.o = com.evernote.android.job.l.d_2.CONNECTED;
        com.evernote.android.job.l.b_2 request = builder.a(INITIAL_DELAY_MILLIS, MAX_DELAY_MILLIS);
        request.r = true;
        request.i = true;
        request.d().i();
    }

    public static void scheduleRetry(int retryCount) {
        if (isRetryScheduled(retryCount)) {
            Logger2.debug2("OutboxProcessorTaskService", "Not rescheduling with retryCount " + retryCount);
            return;
        }
        com.evernote.android.job.a.a.b_2 extras = new com.evernote.android.job.a.a.b_2();
        extras.a("RETRY_COUNT_KEY", retryCount);
        com.evernote.android.job.l.b_2 builder = new com.evernote.android.job.l.b_2("OutboxProcessorTaskServiceNoNetwork");
        builder.o = com.evernote.android.job.l.d_2.ANY;
        // The second value is one millisecond above the first; retry 2 gives 2000 and 2001.
        com.evernote.android.job.l.b_2 request = builder
                .a(TimeUnit.SECONDS.toMillis(retryCount), TimeUnit.SECONDS.toMillis(retryCount) + 1)
                .a(extras);
        request.r = true;
        request.d().i();
    }

    private static boolean isRetryScheduled(int retryCount) {
        // a pending retry with an equal or higher count makes a new one unnecessary
        for (com.evernote.android.job.l jobrequest : com.evernote.android.job.h.a()
                .a("OutboxProcessorTaskServiceNoNetwork", false, true)) {
            Logger2.debug2("OutboxProcessorTaskService", "Existing job, " + jobrequest.e().b("RETRY_COUNT_KEY", -1));
            // A request without RETRY_COUNT_KEY reads as -1, so it never blocks anything, not even
            // a count of 0.
            if (jobrequest.e().b("RETRY_COUNT_KEY", -1) >= retryCount) {
                return true;
            }
        }
        return false;
    }

    public static void process(JobManagerProvider provider) {
        // Cancellation runs on the io scheduler; its completion and errors are only logged.
        Completable.fromAction(() -> {
            cancelJobs(provider);
        })
                .subscribeOn(Schedulers.io())
                .subscribe(OutboxProcessorTask::onCanceled, OutboxProcessorTask::onError);
    }

    private static void onCanceled() {
        Logger2.debug2("OutboxProcessorTaskService", "Job canceled");
    }

    private static void onError(Throwable e) {
        Logger2.error("OutboxProcessorTaskService", e.getMessage());
    }

    @Override
    public final com.evernote.android.job.c_2.b_2 a(com.evernote.android.job.c_2.a_2 work) {
        // Before the library is initialized there is no message service, so the run reports
        // FAILURE.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getMessageService().runJob(work);
        } else {
            return c_2.b_2.FAILURE;
        }
    }

    private static void cancelJobs(JobManagerProvider provider) {
        // Both tags are cancelled, so pending retries go along with the network-bound request.
        com.evernote.android.job.h.a().b("OutboxProcessorTaskService");
        com.evernote.android.job.h.a().b("OutboxProcessorTaskServiceNoNetwork");
    }
}
