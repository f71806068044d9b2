/*
 * Reads every queued event and packs the segments into URLs no longer than the database's
 * maxUrlLength. Each URL is sent as a GET request through OkHttp, and a batch's rows are deleted
 * only after a successful response. Within a batch, each segment gets an "&p=" offset in
 * milliseconds from the batch's first event. The full URL is the base URL for that first event's
 * time, then the segments, then a "?t=" current-time suffix. A failed request or URL creation ends
 * the run with RESCHEDULE, which leaves unsent batches queued while batches already sent stay
 * deleted.
 */
package com.meltarix.portal.brain;

import android.database.Cursor;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class BrainUrlSenderJob extends Job {

    /**
     * Upper end of the execution window, 30000 milliseconds.
     */
    static final long TIMEOUT = TimeUnit.SECONDS.toMillis(30L);

    /**
     * setUpdateCurrent replaces a pending request with this tag, so repeated flushes keep a single
     * queued job.
     */
    static void schedule(boolean debug) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putBoolean("debug", debug);

        JobRequest.Builder builder = new JobRequest.Builder("BrainURLSender");
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        JobRequest.Builder windowBuilder = builder.setExecutionWindow(1L, TIMEOUT);
        windowBuilder.setUpdateCurrent(true);
        windowBuilder.setExtras(extras).build().schedule();
    }

    public static void cancelAll() {
        JobManagerSingleton.get();

        JobManager jobManager = JobManagerSingleton.getJobManager();
        jobManager.cancelAllForTag("BrainURLSender");
    }

    static final class PendingBatch {

        final String url;
        final List<StoredEvent> events;

        private PendingBatch(String url, List<StoredEvent> from) {
            this.url = url;
            this.events = new ArrayList<>(from);
        }

    }

    @Override
    protected final Result onRunJob(Params params) {
        // The extras may lack the flag, and anything that is not a Boolean counts as false.
        final PersistableBundleCompat bundle = params.getExtras();
        final Object o = bundle.get("debug");

        boolean debug;

        if (o instanceof Boolean) {
            debug = (Boolean) o;
        } else {
            debug = false;
        }

        // A newly built instance has a null urlCreator, so setup must assign it before the job
        // runs.
        final BrainDatabase database = BrainDatabase.getInstance(super.getContext(), debug);
        BaseUrlCreator urlCreator = database.urlCreator;

        if (urlCreator == null) {
            logDebug("BaseURLCreator is null, probably a configuration failure", debug);
            return Result.FAILURE;
        }

        OkHttpClient client = new OkHttpClient();
        HttpClientHolder holder = new HttpClientHolder(client);

        String url = null;

        try {
            try {
                // Space left for segments is the limit minus a sample base URL and time suffix.
                // For example, a limit of 1000 with a base of 40 and a suffix of 16 leaves 944.
                int baseUrlLength = urlCreator.buildUrl(System.currentTimeMillis()).length();
                int timeSuffixLength = buildTimeSuffix().length();
                int effectiveMaxLength = database.maxUrlLength - baseUrlLength - timeSuffixLength;

                Cursor cursor = database.getReadableDatabase().query(
                        "BrainEvent", StoredEvent.COLUMNS, null, null, null, null, null);

                List<StoredEvent> events = null;
                if (cursor != null) {
                    events = StoredEvent.fromCursor(cursor);
                    cursor.close();
                } else {
                    events = Collections.emptyList();
                }

                List<PendingBatch> batches = new ArrayList<>();

                StringBuilder builder = new StringBuilder();

                List<StoredEvent> pendingEvents = new ArrayList<>();
                long timeOffset = 0;

                for (int i = 0; i < events.size(); i++) {
                    StoredEvent event = events.get(i);
                    long timestamp = event.timestamp;

                    // A zero offset marks the start of a new batch, so the batch's first event
                    // gets p=0.
                    if (timeOffset == 0) {
                        timeOffset = timestamp;
                    }

                    builder.append(event.urlSegment).append("&p=").append(timestamp - timeOffset);
                    pendingEvents.add(event);

                    // The batch closes here if the next segment plus its p parameter would pass
                    // the limit. For example, with 944 free and 900 used, a next segment of 40
                    // plus "&p=1200" (7 characters) makes 947, which exceeds 944. A segment that
                    // is longer than the limit on its own still forms its own batch.
                    boolean lastEvent = i == events.size() - 1;
                    boolean urlFull = !lastEvent
                            && builder.length() + events.get(i + 1).urlSegmentLength
                            + ("&p=" + (events.get(i + 1).timestamp - timeOffset)).length() > effectiveMaxLength;

                    if (lastEvent || urlFull) {
                        batches.add(new PendingBatch(builder.toString(), pendingEvents));
                        builder.setLength(0);
                        pendingEvents.clear();
                        timeOffset = 0;
                    }
                }

                for (PendingBatch batch : batches) {
                    url = urlCreator.buildUrl(batch.events.get(0).timestamp) + batch.url + buildTimeSuffix();
                    logDebug("Sending URL: " + url, debug);

                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    Response response = holder.client.newCall(request).execute();

                    try {
                        // Any non-2xx code becomes an IOException so it takes the reschedule path,
                        // and the response is closed either way.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected HTTP response: " + response.code() + ", " + response.message());
                        }
                    } finally {
                        response.close();
                    }

                    logDebug("Success, removing " + batch.events.size() + " events", debug);
                    // Reached only after success, so a failing batch and all later ones remain in
                    // the table for the next run.
                    database.deleteEvents(batch.events);
                }

            } catch (BaseUrlCreator.UrlCreationException e) {

                // URL creation failures are retried like network failures. The url here is null if
                // the failure came before any batch was sent.
                if (debug)
                    Log.e(TAG, "Failed to send URL: " + url, e);

                return Result.RESCHEDULE;

            }
        } catch (IOException e) {

            if (debug)
                Log.e(TAG, "Failed to send URL: " + url, e);

            return Result.RESCHEDULE;

        }

        logDebug("Sent all URLs, success", debug);

        return Result.SUCCESS;
    }

    /**
     * Called once for measuring and again for each batch, so the values differ but their length is
     * normally the same.
     */
    private static String buildTimeSuffix() {
        return "?t=" + System.currentTimeMillis();
    }

    private static void logDebug(String message, boolean debug) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    private static final String TAG = "BrainTracker";

}
