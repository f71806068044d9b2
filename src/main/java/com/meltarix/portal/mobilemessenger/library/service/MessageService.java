/*
 * Job task that drives the sending of queued outbox messages and picks the next attempt. runJob
 * saves the retry counter in shared preferences, binds a ServiceBinder, and runs
 * OutboxManager.process with a time limit. It then unbinds and clears the counter. If the outbox
 * is left unfinished, it schedules a retry with a higher counter; from the third retry on, it
 * hands over to the network-bound job instead. A timeout or error also resets unfinished messages
 * to retry and signals ConnectionHelper.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.data.ChatMessageStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.outbox.manager.OutboxManager;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.util.concurrent.TimeUnit;

import rx.Completable;

public class MessageService implements JobTask {
    /**
     * Sets the time limit for process in awaitBinding. The timeoutMillis field takes this value in
     * the constructor.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(9);
    private static final String TAG = "j";
    private final UserPreferences userPreferences;
    private final ChatMessageStore messageStore;
    private final SharedPreferences preferences;
    private final ConnectionHelper connectionHelper;
    private long timeoutMillis;

    public MessageService(UserPreferences userPreferences, ChatMessageStore messageStore,
                          SharedPreferences preferences, ConnectionHelper connectionHelper) {
        this.userPreferences = userPreferences;
        this.messageStore = messageStore;
        this.preferences = preferences;
        this.connectionHelper = connectionHelper;
        timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    }

    @Override
    public final Job.Result runJob(Job.Params params) {
        // A missing key means a first run with counter 0. scheduleRetry writes this key into the
        // job extras for later runs.
        int retryCount = params.getExtras().getInt("RETRY_COUNT_KEY", 0);
        Logger2.debug2(TAG, "Waking up, counter is at: " + retryCount);
        // The counter stays in preferences while the run is in progress and is removed after
        // unbinding.
        preferences.edit().putInt("SP_KEY_RETRY_COUNT", retryCount).apply();
        // A logged-out user fails without binding. The early return skips the removal below, so
        // the saved counter stays in preferences.
        if (!userPreferences.isLoggedIn()) {
            return Job.Result.FAILURE;
        }
        ServiceBinder serviceBinder = ServiceBinder.create(null, TAG);
        serviceBinder.bind();

        Logger2.debug2(TAG, "created the ServiceBinder");

        boolean completed = awaitBinding(serviceBinder);

        // after three retries fall back to waiting for a network connection
        if (!completed && retryCount >= 3) {
            OutboxProcessorTask.scheduleOnNetwork();
        }

        // Unbinding comes after the network job is scheduled but before any retry is scheduled.
        serviceBinder.unbind();

        preferences.edit().remove("SP_KEY_RETRY_COUNT").apply();

        // Example: a run with counter 1 that leaves messages pending schedules retry 2, about 2
        // seconds later. A run with counter 3 schedules the network job instead and returns
        // FAILURE.
        if (!completed) {
            if (retryCount >= 3) {
                return Job.Result.FAILURE;
            }
            retryCount++;
            OutboxProcessorTask.scheduleRetry(retryCount);
        }

        // SUCCESS also covers the case where a retry was just scheduled, because that retry runs
        // as a separate job.
        return Job.Result.SUCCESS;
    }

    /**
     * Blocks the job thread for up to timeoutMillis while OutboxManager.process runs.
     */
    private boolean awaitBinding(ServiceBinder serviceBinder) {
        boolean completed;
        final OutboxManager outboxManager = serviceBinder.getClient(OutboxManager.class);
        // A timeout after 9 s by default, or an error from process, surfaces as a
        // RuntimeException.
        try {
            //noinspection ConstantConditions
            Completable.fromAction(outboxManager::process)
                    .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .await();
        } catch (RuntimeException e) {
            // On timeout or error unfinished messages go back to RETRY and markConnected is
            // signalled before logging.
            messageStore.resetUnfinishedToRetry();
            connectionHelper.markConnected();
            Logger2.error(TAG, "Interrupted", e);
        }

        // Success is judged by pending messages alone, whether or not process finished in
        // time.
        completed = !outboxManager.hasPending();
        return completed;
    }

}
