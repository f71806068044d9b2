/*
 * Row form of a queued event: its database id, the URL segment built from a BrainEvent, that
 * segment's length and the event time. fromEvent builds an unsaved event with id -1, and
 * fromCursor reads rows back by column name. COLUMNS is the projection the sender job queries
 * with.
 */
package com.meltarix.portal.brain;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Internal class: Represents a url that is stored on persistent storage.
 * The length is kept here as well in order to access and sum the length
 * of all saved urls.
 */
public final class StoredEvent {

    final long id;
    final int urlSegmentLength;
    public final String urlSegment;
    public final long timestamp;

    final static String COLUMNS[] = {
            "_id",
            "url_segment",
            "url_segment_length",
            "timestamp",
    };

    /**
     * The segment is "?n=" plus the section, then "&key=value" for each param, all passed through
     * UrlEncoder, while labels are appended as they are. For example, section "home" with a=1
     * gives "?n=home&a=1" if encoding leaves those characters unchanged.
     */
    public static StoredEvent fromEvent(BrainEvent event) {
        StringBuilder builder = new StringBuilder();
        builder.append("?n=").append(UrlEncoder.encode(event.section));

        if (event.labels != null && event.labels.length() > 0) {
            builder.append('&').append(event.labels);
        }

        if (event.params != null) {
            for (Map.Entry<String, Object> e : event.params.entrySet()) {
                builder.append('&')
                        .append(UrlEncoder.encode(e.getKey()))
                        .append('=')
                        .append(UrlEncoder.encode(e.getValue().toString()));
            }
        }

        String segment = builder.toString();

        // The length is stored alongside the text so the database can sum it and the sender can
        // size batches without measuring segments.
        return new StoredEvent(-1, segment, segment.length(), event.timestamp);
    }

    static List<StoredEvent> fromCursor(Cursor cursor) {
        List<StoredEvent> events = new ArrayList<>();

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String urlSegment = cursor.getString(cursor.getColumnIndex("url_segment"));
            int segmentLength = cursor.getInt(cursor.getColumnIndex("url_segment_length"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

            events.add(new StoredEvent(id, urlSegment, segmentLength, timestamp));
        }

        return events;
    }

    private StoredEvent(long id, String urlSegment, int urlSegmentLength, long timestamp) {
        this.id = id;
        this.urlSegment = urlSegment;
        this.urlSegmentLength = urlSegmentLength;
        this.timestamp = timestamp;
    }
}
