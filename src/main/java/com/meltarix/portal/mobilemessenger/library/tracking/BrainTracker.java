/*
 * Turns analytics calls into named events, stores them in a local SQLite table on a background
 * thread, and hands them to the wrapped brain tracker's flush once enough have been collected.
 * trackEvent and trackEventWithAttributes both check the user's tracking setting, build an event
 * named category.action, and pass it to trackAsync. trackAsync runs storeEvent on the RxJava io
 * scheduler and only logs the outcome. flush forwards straight to the wrapped tracker, so callers
 * can force sending at any time.
 */
package com.meltarix.portal.mobilemessenger.library.tracking;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.meltarix.portal.brain.BrainDatabase;
import com.meltarix.portal.brain.BrainEvent;
import com.meltarix.portal.brain.StoredEvent;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTracker;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Completable;
import rx.schedulers.Schedulers;

public class BrainTracker implements AnalyticsTracker {

    private static final String TAG = "b";

    private final AtomicInteger eventCounter = new AtomicInteger();
    public final com.meltarix.portal.brain.BrainTracker service;
    private final UserPreferences settings;

    public BrainTracker(com.meltarix.portal.brain.BrainTracker tracker, UserPreferences settings) {
        this.service = tracker;
        this.settings = settings;
    }

    @Override
    public final void trackEvent(String category, String action) {
        // Checked before anything is built, so with tracking off no event is created, nothing is
        // written and no error can be raised.
        if (!settings.isBrainTrackingEnabled()) {
            return;
        }
        // The name joins category and action with a dot, e.g. "chat" and "send" give "chat.send".
        BrainEvent event = BrainEvent.create(category + "." + action);
        trackAsync(event);
    }

    private void trackAsync(BrainEvent event) {
        // The caller returns at once while storeEvent runs on an io thread. Any exception there
        // reaches logFailure instead of the caller, and success goes to logTracked.
        Completable.fromAction(() -> storeEvent(event))
                   .subscribeOn(Schedulers.io())
                   .subscribe(() -> logTracked(event), e -> logFailure(e));
    }

    private void storeEvent(BrainEvent event) {
        com.meltarix.portal.brain.BrainTracker brainTracker = service;
        brainTracker.log("Got event: " + String.valueOf(event));
        BrainDatabase database = brainTracker.database;
        final StoredEvent storedEvent = StoredEvent.fromEvent(event);
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues(3);
        values.put("url_segment", storedEvent.urlSegment);
        values.put("url_segment_length", storedEvent.urlSegment.length());
        values.put("timestamp", storedEvent.timestamp);
        // Each event becomes one row holding its URL segment, that segment's length and its
        // timestamp. insertOrThrow turns a failed insert into an exception, so the Completable
        // reports an error rather than losing the row unnoticed.
        db.insertOrThrow("BrainEvent", null, values);
        int eventsLength = database.getTotalUrlLength();
        if (database.debug) {
            Log.d("BrainTracker", "Tracked new event, total length is now " + eventsLength);
        }
        // The total is read after the insert, so the new row counts. With maxUrlLength 2000, a
        // total of 1999 keeps collecting while 2000 or 2005 triggers flush.
        if (eventsLength >= database.maxUrlLength) {
            brainTracker.log("Collected enough events for sending, starting the service");
            brainTracker.flush();
        }
    }

    private static void logTracked(BrainEvent event) {
        Logger2.debug2(TAG, "Tracked event: " + String.valueOf(event));
    }

    private static void logFailure(Throwable e) {
        Logger2.error(TAG, "Tracked event failed with exception:", e);
    }

    /**
     * @param category       category
     * @param action         action
     * @param firstParamName name of first param
     * @param firstParamVal  value of first param
     * @param morePairs      params. odd - name, even - value
     */
    @Override
    public final void trackEventWithAttributes(String category, String action, String firstParamName, String firstParamVal, String... morePairs) {
        if (!settings.isBrainTrackingEnabled()) {
            return;
        }
        BrainEvent event = BrainEvent.create(category + "." + action);
        event.addParam(firstParamName, firstParamVal);
        // Null or empty varargs add nothing beyond the first pair. An odd count throws on the
        // caller's thread before any async work: {"a","1","b"} has length 3 and is rejected, while
        // {"a","1","b","2"} adds a=1 and b=2.
        if (morePairs != null && morePairs.length > 0) {
            if (morePairs.length % 2 == 1) {
                throw new IllegalArgumentException("Even param count expected but was " + morePairs.length);
            }
            for (int i = 0; i < morePairs.length; i += 2) {
                event.addParam(morePairs[i], morePairs[i + 1]);
            }
        }
        trackAsync(event);
    }

    @Override
    public final void flush() {
        service.flush();
    }
}
