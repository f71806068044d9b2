/*
 * Holds one event: a section name, a creation time from the system clock and optional key-value
 * params kept in insertion order. As built here, labels is always null. StoredEvent.fromEvent
 * turns the event into a URL segment. Equality and hash use section, labels and params but not
 * timestamp, so two events created at different times with the same data are equal.
 */
package com.meltarix.portal.brain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder class for a single Brain event.
 */
public final class BrainEvent {

    public static BrainEvent create(String section) {
        return new BrainEvent(section);
    }

    final String section;
    final String labels;
    final long timestamp;

    /**
     * Stays null until the first addParam, so an event with no params compares equal only to
     * another event without params.
     */
    Map<String, Object> params;

    private BrainEvent(String section) {
        this.section = section;
        this.labels = null;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Adds a key-value pair to the event.
     *
     * @param key The key corresponding to the value.
     * @param value The value added.
     *
     * @throws IllegalArgumentException if <code>key</code> has already a value.
     */
    public final BrainEvent addParam(String key, Object value) {
        // LinkedHashMap keeps keys in the order they were added, and that order becomes the order
        // of the params in the URL segment.
        if (params == null) {
            params = new LinkedHashMap<>();
        }

        // A repeated key throws instead of overwriting the earlier value. For example,
        // addParam("a", 1).addParam("a", 2) fails on the second call.
        if (params.containsKey(key)) {
            throw new IllegalArgumentException("Parameter with key <" + key + "> already exists!");
        } else {
            params.put(key, value);
            return this;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BrainEvent that = (BrainEvent) o;
        if (!section.equals(that.section)) {
            return false;
        }
        if (labels != null ? !labels.equals(that.labels) : that.labels != null) {
            return false;
        }
        return params != null ? params.equals(that.params) : that.params == null;

    }

    @Override
    public final int hashCode() {
        int result = section.hashCode();
        result = 31 * result + (labels != null ? labels.hashCode() : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "BrainEvent{" +
                "section='" + section + '\'' +
                ", labels='" + labels + '\'' +
                ", params=" + params +
                '}';
    }
}
