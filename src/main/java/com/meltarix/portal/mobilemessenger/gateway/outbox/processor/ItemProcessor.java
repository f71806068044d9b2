/*
 * Handles one item and may throw any exception to its caller.
 */
package com.meltarix.portal.mobilemessenger.gateway.outbox.processor;

public interface ItemProcessor<T> {

    void process(T item) throws Exception;
}
