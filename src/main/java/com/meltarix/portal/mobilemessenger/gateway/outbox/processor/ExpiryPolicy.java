/*
 * Decides whether an item has expired and what to do with one.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

public interface ExpiryPolicy<T> {

    void handleExpired(T item);

    boolean isExpired(T item);
}
