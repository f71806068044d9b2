/*
 * Runs push payloads through PushPayloadHandler in two ways, each limited to 30 seconds by
 * default. process subscribes on the io scheduler and returns without blocking. If the handler
 * reports false, or fails with anything but PushPayloadException, process schedules
 * NetworkUpdateJob with the same bundle. runJob instead blocks and maps the outcome to a job
 * result.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.os.Bundle;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.push.PushPayloadException;
import com.meltarix.portal.mobilemessenger.library.push.PushPayloadHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import rx.schedulers.Schedulers;

public class NotificationService implements JobTask {
    private static final String TAG = "n";
    private static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private final PushPayloadHandler handler;
    private final long timeoutMillis;

    @Inject
    NotificationService(PushPayloadHandler handler) {
        this(handler, DEFAULT_TIMEOUT_MILLIS);
    }

    private NotificationService(PushPayloadHandler handler, long timeoutMillis) {
        this.handler = handler;
        this.timeoutMillis = timeoutMillis;
    }

    public final void process(Bundle bundle) {
        final Bundle b = bundle;
        Logger2.debug2(TAG, "Start processing payload: " + b);
        NotificationService service = this;
        // A timeout reaches onFailed as a TimeoutException, which is not a PushPayloadException,
        // so it also schedules NetworkUpdateJob.
        handler.handle(b)
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(processed -> service.onProcessed(b, processed), error -> service.onFailed(b, error));
    }

    private void onProcessed(Bundle bundle, Boolean processed) {
        if (!processed) {
            NotificationService.onProcessingFailed(bundle);
        }
    }

    private void onFailed(Bundle bundle, Throwable error) {
        // A PushPayloadException ends here, with no log and no new job.
        if (!(error instanceof PushPayloadException)) {
            onProcessingFailed(bundle);
        }
    }

    private static void onProcessingFailed(Bundle bundle) {
        Logger2.error(TAG, "Failed to process push with payload: " + bundle);
        NetworkUpdateJob.schedule(bundle);
    }

    @Override
    public final Job.Result runJob(Job.Params params) {
        Bundle bundle = params.getTransientExtras();
        Logger2.debug2(TAG, "Start processing payload: " + bundle);
        boolean success;
        try {
            // toBlocking().value() wraps a checked TimeoutException in a RuntimeException, which
            // is why the code checks the cause instead of the exception itself.
            success = handler.handle(bundle).timeout(timeoutMillis, TimeUnit.MILLISECONDS).toBlocking().value();
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof TimeoutException) {
                Logger2.warn(TAG, "Timeout on processing the payload: " + bundle, e);
                // A timeout asks to run again; any other error fails the job below.
                return Job.Result.RESCHEDULE;
            }
            Logger2.error(TAG, "Failed to process push with payload: " + bundle, e);
            return Job.Result.FAILURE;
        }
        Logger2.debug2(TAG, "Push processing complete for push payload: " + bundle + ". Succeeded: " + success);
        // A false result from the handler reschedules the job, just like a timeout.
        if (success) {
            return Job.Result.SUCCESS;
        }
        return Job.Result.RESCHEDULE;
    }
}
